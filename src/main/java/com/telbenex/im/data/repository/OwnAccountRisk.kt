package com.telbenex.im.data.repository

/**
 * Owner id and whether that account is restricted; defaults 0 and false.
 */
data class OwnAccountRisk(
    val ownerId: Long = 0L,
    val restricted: Boolean = false,
)
