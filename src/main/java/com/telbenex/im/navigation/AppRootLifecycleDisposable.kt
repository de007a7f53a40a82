/*
 * Disposal result for a Compose effect: it detaches the stored observer from the owner's
 * lifecycle, then marks account-risk tracking as not in foreground.
 */
package com.telbenex.im.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telbenex.im.core.di.AppContainer

class AppRootLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        AppContainer.accountRisk.setForeground(false)
    }
}
