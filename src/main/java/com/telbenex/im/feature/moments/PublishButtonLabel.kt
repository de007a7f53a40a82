/*
 * Fills the publish button: a small 16dp spinner while the state's publishing flag is true,
 * otherwise a semibold text label.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PublishButtonLabel(state: State<MomentPublishUiState>, @Suppress("UNUSED_PARAMETER") scope: RowScope) {
    // Reading state.value here makes the label recompose whenever publishing changes.
    if (state.value.publishing) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            "发布",
            fontWeight = FontWeight.SemiBold,
        )
    }
}
