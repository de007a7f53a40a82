/*
 * Immutable privacy screen state. Presence and the other settings each have their own loaded flag,
 * and both start false.
 */
package com.telbenex.im.feature.profile

data class PrivacySettingsUiState(
    val allowPhoneSearch: Boolean = true,
    val presenceVisible: Boolean = true,
    val presenceLoaded: Boolean = false,
    val allowIdSearch: Boolean = true,
    val settingsLoaded: Boolean = false,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val message: String? = null
)
