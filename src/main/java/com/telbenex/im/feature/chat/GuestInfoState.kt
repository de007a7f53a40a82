/*
 * Holds a guest's IP, region and load flags, and builds a subtitle.
 */
package com.telbenex.im.feature.chat

internal data class GuestInfoState(
    val ip: String = "",
    val region: String = "",
    val loaded: Boolean = false,
    val loading: Boolean = false
) {
    /**
     * Joins region and IP with a dot when both are non-blank, otherwise uses whichever exists,
     * else a fixed label.
     */
    fun subtitle(): String {
        return when {
            region.isNotBlank() && ip.isNotBlank() -> "$region · $ip"
            region.isNotBlank() -> region
            ip.isNotBlank() -> ip
            else -> "访客会话"
        }
    }
}
