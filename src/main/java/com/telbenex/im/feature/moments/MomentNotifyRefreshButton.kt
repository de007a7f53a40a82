/*
 * Builds the top bar's refresh button from the current UI state. Its enabled flag follows the
 * loading field read from state. Its click lambda, which calls viewModel.refresh(true), is
 * remembered and rebuilt only when the view model instance changes, so the button keeps the same
 * handler across recompositions.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Top bar action: refresh button, disabled while a refresh is running.
internal class MomentNotifyRefreshButton(
    private val viewModel: MomentNotifyViewModel,
    private val state: State<MomentNotifyUiState>,
) : Function3<RowScope, Composer, Int, Unit> {
    override operator fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped when the change bits masked with 0x11 equal 16 and the composer
        // permits skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1048870894,
                changed,
                -1,
                "com.telbenex.im.feature.moments.MomentNotifyScreen.<anonymous>.<anonymous> (MomentNotifyScreen.kt:72)",
            )
        }
        // The button stays disabled while loading is true, so taps can't start a second refresh in
        // the meantime.
        val enabled = !state.value.loading
        composer.startReplaceGroup(-1418825682)
        val changedInstance = composer.changedInstance(viewModel)
        var remembered = composer.rememberedValue()
        if (changedInstance || remembered === Composer.Empty) {
            remembered = { viewModel.refresh(true) }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()
        // The label comes from a shared lambda object, so no new content lambda is created on each
        // call.
        TextButton(
            onClick,
            null,
            enabled,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$MomentNotifyScreenKt`.`lambda-1`,
            composer,
            805306368,
            506,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
