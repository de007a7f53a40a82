/*
 * Holds a visitor's IP and region, empty strings when absent.
 */
package com.telbenex.im.data.repository

data class GuestInfo(
    val ip: String = "",
    val region: String = ""
)
