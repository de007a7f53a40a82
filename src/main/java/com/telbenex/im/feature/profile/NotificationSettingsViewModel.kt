/*
 * Exposes notification settings to the UI without keeping state of its own. The screen observes
 * settings, which is the repository's StateFlow itself rather than a copy. Each setter passes its
 * toggle straight to the repository.
 */
package com.telbenex.im.feature.profile

import androidx.lifecycle.ViewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.NotificationSettings
import com.telbenex.im.data.repository.NotificationSettingsRepository
import kotlinx.coroutines.flow.StateFlow

class NotificationSettingsViewModel : ViewModel() {
    /**
     * Taken from AppContainer once, when the view model is built.
     */
    private val repository: NotificationSettingsRepository = AppContainer.notificationSettingsRepository
    val settings: StateFlow<NotificationSettings> = repository.settings

    fun setNotifyEnabled(value: Boolean) = repository.setNotifyEnabled(value)
    fun setSoundEnabled(value: Boolean) = repository.setSoundEnabled(value)
    fun setVibrateEnabled(value: Boolean) = repository.setVibrateEnabled(value)
    fun setBannerEnabled(value: Boolean) = repository.setBannerEnabled(value)
}
