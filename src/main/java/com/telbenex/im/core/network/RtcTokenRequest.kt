/*
 * Names the channel plus the from and to user ids for a token request.
 */
package com.telbenex.im.core.network

data class RtcTokenRequest(
    val channelId: String,
    val fromUid: Long,
    val toUid: Long
)
