/*
 * Server reply to a complaint: an id and a status, both nullable.
 */
package com.telbenex.im.core.network

data class ComplaintReceiptDto(
    val id: String?,
    val status: String?
)
