/*
 * Closes the held cached video, if there is one, when the Compose effect is disposed.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.DisposableEffectResult

private class CachedVideoDisposable(
    private val active: CachedVideo?,
) : DisposableEffectResult {
    override fun dispose() {
        active?.close()
    }
}
