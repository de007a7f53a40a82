package com.telbenex.im.feature.update

import com.telbenex.im.core.network.LatestVersionDto

/** Download/progress/install wiring for an APK update release. */
class ApkUpdateActions(
    val downloading: Boolean,
    val progress: Float,
    val errorMessage: String?,
    val hasPendingInstall: (LatestVersionDto) -> Boolean = { false },
    val downloadAndInstall: (LatestVersionDto) -> Unit,
)
