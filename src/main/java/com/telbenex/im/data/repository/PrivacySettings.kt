/*
 * Search privacy flags for phone and ID, both allowed by default.
 */
package com.telbenex.im.data.repository

data class PrivacySettings(
    val allowPhoneSearch: Boolean = true,
    val allowIdSearch: Boolean = true,
)
