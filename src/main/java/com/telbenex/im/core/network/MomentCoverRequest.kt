/*
 * Carries a single cover image URL as a request body.
 */
package com.telbenex.im.core.network

data class MomentCoverRequest(
    val coverUrl: String
)
