/*
 * Keeps five notification switches in a private SharedPreferences file and publishes them as one
 * StateFlow snapshot. Each public setter passes its key to update, which writes that boolean and
 * then rebuilds the whole NotificationSettings from storage. Because the flow is always refilled
 * from read(), stored values and the snapshot stay in step.
 */
package com.telbenex.im.data.repository

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persists local notification preferences.
 */
class NotificationSettingsRepository(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("telbenex_notification_settings", Context.MODE_PRIVATE)
    /**
     * Property initialisers run in order, so prefs must stay above this line for read() to work at
     * construction.
     */
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<NotificationSettings> = _settings

    fun setNotifyEnabled(value: Boolean) {
        update(KEY_NOTIFY, value)
    }

    fun setSoundEnabled(value: Boolean) {
        update(KEY_SOUND, value)
    }

    fun setVibrateEnabled(value: Boolean) {
        update(KEY_VIBRATE, value)
    }

    fun setBannerEnabled(value: Boolean) {
        update(KEY_BANNER, value)
    }

    fun setBackgroundReceiveEnabled(value: Boolean) {
        update(KEY_BACKGROUND_RECEIVE, value)
    }

    private fun update(key: String, value: Boolean) {
        // apply() updates the in-memory map at once and writes to disk later, so the read() on the
        // next line already sees the new value.
        prefs.edit().putBoolean(key, value).apply()
        _settings.value = read()
    }

    /**
     * Keys never written fall back to defaults: all switches are on except background receive,
     * which starts off.
     */
    private fun read(): NotificationSettings =
        NotificationSettings(
            notifyEnabled = prefs.getBoolean(KEY_NOTIFY, true),
            soundEnabled = prefs.getBoolean(KEY_SOUND, true),
            vibrateEnabled = prefs.getBoolean(KEY_VIBRATE, true),
            bannerEnabled = prefs.getBoolean(KEY_BANNER, true),
            backgroundReceiveEnabled = prefs.getBoolean(KEY_BACKGROUND_RECEIVE, false),
        )

    companion object {
        private const val KEY_NOTIFY = "notifyEnabled"
        private const val KEY_SOUND = "soundEnabled"
        private const val KEY_VIBRATE = "vibrateEnabled"
        private const val KEY_BANNER = "bannerEnabled"
        private const val KEY_BACKGROUND_RECEIVE = "backgroundReceiveEnabled"
    }
}
