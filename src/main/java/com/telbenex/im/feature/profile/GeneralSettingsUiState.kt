/*
 * Settings screen state: busy flag, message, operation progress, and cache usage with its own
 * loading flag.
 */
package com.telbenex.im.feature.profile

import com.telbenex.im.data.repository.LocalCacheUsage

data class GeneralSettingsUiState(
    val working: Boolean = false,
    val message: String? = null,
    val progress: OperationProgress? = null,
    val cacheUsage: LocalCacheUsage? = null,
    val cacheLoading: Boolean = false,
)
