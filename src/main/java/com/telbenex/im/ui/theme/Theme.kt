package com.telbenex.im.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.telbenex.im.core.di.AppContainer

// Backgrounds match the window colours MainActivity paints before the first frame.
private val LightColors = lightColorScheme(
    primary = telegramBlue,
    background = Color(0xFFF7FFFC),
    surface = Color.White,
)

private val DarkColors = darkColorScheme(
    primary = telegramBlue,
    background = Color(0xFF17212B),
    surface = Color(0xFF1E2C3A),
)

/**
 * Light or dark as the stored theme mode says ("system" follows the device), live while the
 * settings screen changes it. The chat palette is the signed-in owner's preset in the same mode.
 */
@Composable
fun TuchatandroidTheme(content: @Composable () -> Unit) {
    val repository = AppContainer.chatAppearanceRepository
    val themeMode by repository.themeMode.collectAsState()
    val dark = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val ownerId = AppContainer.sessionManager.uid
    val preset by remember(ownerId) { repository.observe(ownerId) }.collectAsState(repository.current(ownerId))
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors) {
        CompositionLocalProvider(
            LocalChatPalette provides if (dark) preset.darkPalette else preset.palette,
            content = content,
        )
    }
}
