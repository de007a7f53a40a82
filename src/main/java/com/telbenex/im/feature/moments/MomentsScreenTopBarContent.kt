/*
 * Shows a back top bar only when the screen targets a single moment; with a null targetMomentId it
 * composes nothing.
 */
package com.telbenex.im.feature.moments

import androidx.compose.runtime.Composable
import com.telbenex.im.ui.components.TelbenexBackTopBar

internal class MomentsScreenTopBarContent(
    private val targetMomentId: Long?,
    private val pageTitle: String,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        if (targetMomentId != null) {
            TelbenexBackTopBar(pageTitle, onBack)
        }
    }
}
