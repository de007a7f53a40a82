/*
 * Builds the publish screen's top bar with a back action and a publish text button. The button's
 * enabled flag is the canPublish Boolean fixed at construction, so changing it needs a new
 * instance. The label reads the live state.
 */
package com.telbenex.im.feature.moments

import android.content.Context
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telbenex.im.ui.components.TelbenexBackTopBar

internal class MomentPublishTopBarContent(
    private val onBack: () -> Unit,
    private val viewModel: MomentPublishViewModel,
    private val context: Context,
    private val canPublish: Boolean,
    private val state: State<MomentPublishUiState>,
) {
    @Composable
    operator fun invoke() {
        val colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary)
        TelbenexBackTopBar(
            title = "发表朋友圈",
            onBack = onBack,
            actions = {
                TextButton(
                    onClick = { viewModel.publish(context) },
                    enabled = canPublish,
                    colors = colors,
                    content = { PublishButtonLabel(state = state, scope = this) },
                )
            },
        )
    }
}
