/*
 * One call-log entry: the peer, a video flag, timestamp, duration, and direction and outcome kept
 * as strings.
 */
package com.telbenex.im.domain.model

data class RecentCall(
    val id: String,
    val peerUid: Long,
    val peerName: String,
    val video: Boolean,
    val timestamp: Long,
    val duration: Int,
    val direction: String,
    val outcome: String,
)
