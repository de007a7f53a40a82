/*
 * Disposal result for a Compose effect: it stops listening for navigation destination changes,
 * then adds the given flag bits back onto the window, whatever the listener last set.
 */
package com.telbenex.im.navigation

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class AppRootSecureFlagDisposable(
    private val navController: NavHostController,
    private val listener: NavController.OnDestinationChangedListener,
    private val window: Window,
    private val secureFlag: Int,
) : DisposableEffectResult {
    override fun dispose() {
        navController.removeOnDestinationChangedListener(listener)
        window.addFlags(secureFlag)
    }
}
