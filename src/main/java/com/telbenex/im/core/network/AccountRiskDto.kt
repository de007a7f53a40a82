/*
 * Carries the server's reply on whether an account is restricted, and until when.
 */
package com.telbenex.im.core.network

data class AccountRiskDto(
    val restricted: Boolean? = null,
    val expiresAt: Long? = null,
    val message: String = "",
    val serverTime: Long = 0
)
