/*
 * On dispose, restores the window's earlier soft input mode; a null previousMode leaves the window
 * unchanged.
 */
package com.telbenex.im.feature.chat

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class RestoreSoftInputModeOnDispose(
    private val previousMode: Int?,
    private val window: Window,
) : DisposableEffectResult {
    override fun dispose() {
        previousMode?.let { window.setSoftInputMode(it) }
    }
}
