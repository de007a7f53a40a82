/*
 * Distinguishes a check that found nothing newer from one carrying the latest version.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.core.network.LatestVersionDto

sealed interface UpdateCheckResult {
    data object NoUpdate : UpdateCheckResult
    data class HasUpdate(val latest: LatestVersionDto) : UpdateCheckResult
}
