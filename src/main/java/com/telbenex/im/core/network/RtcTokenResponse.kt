/*
 * Carries a call channel, its app id, per-party uids and tokens, and an expiry time.
 */
package com.telbenex.im.core.network

data class RtcTokenResponse(
    val appId: String = "",
    val channelId: String = "",
    val callerUid: String = "",
    val callerToken: String = "",
    val calleeUid: String = "",
    val calleeToken: String = "",
    val expireAt: Long = 0L
)
