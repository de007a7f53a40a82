package com.telbenex.im.ui.theme

import androidx.compose.ui.graphics.Color

// The app's accent: links, tabs, selected states and the Material primary colour.
val telegramBlue = Color(0xFF3390EC)
val telegramSecondaryText = Color(0xFF8A8A8A)

// Icon tints of the settings and menu rows, one per kind of entry.
val telbenexIconBlue = Color(0xFF3D7EFF)
val telbenexIconTeal = Color(0xFF1FAE9B)
val telbenexIconOrange = Color(0xFFFF9800)
val telbenexIconPurple = Color(0xFF8E6CEF)
val telbenexIconRed = Color(0xFFE53935)
val telbenexIconAmber = Color(0xFFFFB300)
val telbenexIconSlate = Color(0xFF607D8B)
