/*
 * Two nullable search-permission flags, each defaulting to null when omitted.
 */
package com.telbenex.im.core.network

data class UserUpdateRequest(
    val allowPhoneSearch: Boolean? = null,
    val allowIdSearch: Boolean? = null
)
