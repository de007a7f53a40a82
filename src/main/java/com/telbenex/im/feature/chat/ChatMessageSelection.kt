/*
 * Supplies the pieces of a multi-select mode for chat messages: a tappable tick showing checked or
 * unchecked state, a bottom action bar, and a modifier that tints selected rows. None of them hold
 * selection state. The caller tracks which messages are selected and passes each row's flag to
 * MessageSelectTick and messageSelectionBackground. It passes the total count to the bar, whose
 * callbacks report cancel, forward and delete back. That count also decides which of the bar's
 * buttons are enabled.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SelectionGreen = Color(0xFF07C160)
/**
 * Same RGB as SelectionGreen but with alpha byte 0x14 (about 8% opacity), so selected rows get a
 * faint wash of the tick colour.
 */
private val SelectionBg = Color(0x1407C160)

@Composable
fun MessageSelectTick(
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Tint and icon both switch on the same flag; unselected ticks show a grey outline.
    val tint = if (selected) SelectionGreen else Color(0xFFBBBBBB)
    Icon(
        imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
        contentDescription = null,
        tint = tint,
        modifier = modifier
            .size(22.dp)
            .clickable(onClick = onClick),
    )
}

/**
 * canForward disables forwarding independently of the count: with 3 selected and canForward false,
 * forward is disabled while delete stays enabled.
 */
@Composable
fun MessageSelectionBottomBar(
    selectedCount: Int,
    canForward: Boolean = true,
    modifier: Modifier = Modifier,
    onForward: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding(),
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEDEDED))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            TextButton(onClick = onCancel) {
                Text("取消")
            }
            Text(
                text = "已选择 $selectedCount 条",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF888888),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TextButton(
                    onClick = onForward,
                    enabled = selectedCount > 0 && canForward,
                ) {
                    Text(
                        text = "转发",
                        color = if (selectedCount > 0 && canForward) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        },
                        fontSize = 15.sp,
                    )
                }
                TextButton(
                    onClick = onDelete,
                    enabled = selectedCount > 0,
                ) {
                    Text(
                        text = if (selectedCount > 0) "删除($selectedCount)" else "删除",
                        color = if (selectedCount > 0) Color(0xFFE53935) else Color(0xFFBBBBBB),
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}

/**
 * Returns a bare Modifier when not selected, so callers can chain it into a row's modifier without
 * branching.
 */
fun messageSelectionBackground(selected: Boolean): Modifier =
    if (selected) Modifier.background(SelectionBg) else Modifier
