/*
 * Version check result: an update flag defaulting to false, plus optional latest-version details.
 */
package com.telbenex.im.core.network

data class VersionLatestResponse(
    val needUpdate: Boolean = false,
    val latest: LatestVersionDto? = null
)
