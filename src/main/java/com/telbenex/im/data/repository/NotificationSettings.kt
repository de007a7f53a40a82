package com.telbenex.im.data.repository

/** 通知偏好设置。 */
data class NotificationSettings(
    val notifyEnabled: Boolean = true, val soundEnabled: Boolean = true,
    val vibrateEnabled: Boolean = true, val bannerEnabled: Boolean = true,
    val backgroundReceiveEnabled: Boolean = false,
)
