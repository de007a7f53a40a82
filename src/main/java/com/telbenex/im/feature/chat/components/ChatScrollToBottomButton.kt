/*
 * Shows a small floating arrow button that fades in and out with visible and calls onClick when
 * tapped. A badge on its corner carries the pending count whenever that count is above zero.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Round "to the latest" button over the message list, with the count of messages below. */
@Composable
fun ChatScrollToBottomButton(
    visible: Boolean,
    pendingNewCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // AnimatedVisibility drops the button and its badge from layout once the fade-out ends, so a
    // hidden button takes no taps.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut(), modifier = modifier) {
        // The badge slot stays empty for a count of zero or below, so only the arrow shows. For
        // example, 5 reads "5" and 250 reads "99+".
        BadgedBox(
            badge = {
                // More than 99 new messages read "99+".
                if (pendingNewCount > 0) Badge { Text(if (pendingNewCount > 99) "99+" else pendingNewCount.toString()) }
            },
        ) {
            // The container uses the theme's surface colour rather than the button's default
            // colour.
            SmallFloatingActionButton(onClick = onClick, containerColor = MaterialTheme.colorScheme.surface) {
                Box { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "回到最新消息", modifier = Modifier.size(24.dp)) }
            }
        }
    }
}
