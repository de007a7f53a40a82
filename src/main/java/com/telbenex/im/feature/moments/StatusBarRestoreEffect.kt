/*
 * Resets the status bar to solid black or white to match darkTheme. It also sets light-bar
 * appearance, which means dark icons, only when the theme is light. A null window makes dispose do
 * nothing.
 */
package com.telbenex.im.feature.moments

import android.graphics.Color as AndroidColor
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat

class StatusBarRestoreEffect(
    private val window: Window?,
    private val darkTheme: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        window?.let { restoreWindow ->
            val bg = if (darkTheme) AndroidColor.BLACK else AndroidColor.WHITE
            restoreWindow.statusBarColor = bg
            WindowCompat.getInsetsController(restoreWindow, restoreWindow.decorView)
                .isAppearanceLightStatusBars = !darkTheme
        }
    }
}
