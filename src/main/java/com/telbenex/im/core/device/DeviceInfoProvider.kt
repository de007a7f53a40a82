/*
 * Reports the platform name and a device identifier that persists in private shared preferences.
 */
package com.telbenex.im.core.device

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

class DeviceInfoProvider(private val context: Context) {
    private val prefs = context.getSharedPreferences("telbenex_device", Context.MODE_PRIVATE)

    fun platform() = "android"

    fun deviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) return existing

        // On the first call this uses ANDROID_ID, or a random UUID when ANDROID_ID is null or
        // blank, then stores the value so later calls return the same id.
        @Suppress("HardwareIds")
        val value = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, value).apply()
        return value
    }

    companion object {
        private const val KEY_DEVICE_ID = "device_id"
    }
}
