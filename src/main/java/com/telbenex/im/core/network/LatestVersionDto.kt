/*
 * Describes the latest release: version code and name, download address, update log and a force
 * flag, with empty or zero defaults.
 */
package com.telbenex.im.core.network

data class LatestVersionDto(
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    val updateLog: String = "",
    val forceUpdate: Boolean = false
)
