/*
 * Holds a member account's optional status code and its deleted flag.
 */
package com.telbenex.im.data.repository

data class MemberAccountState(
    val status: Int? = null,
    val deleted: Boolean = false
)
