/*
 * Shows a confirmation dialog for clearing a chat's history. The user can clear only this device
 * or, when canClearEveryone is true, clear for every member. The checkbox choice is local state
 * and reaches onConfirm only when canClearEveryone allows it. While operating is true, dismiss and
 * confirm do nothing and the checkbox is disabled.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.telbenex.im.ui.components.TelbenexCenterDialog

@Composable
fun ClearChatHistoryDialog(
    canClearEveryone: Boolean,
    operating: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (clearEveryone: Boolean) -> Unit,
) {
    // Starts unchecked each time the dialog enters composition, and remember keeps it across
    // recompositions.
    var everyone by remember { mutableStateOf(false) }
    TelbenexCenterDialog(
        title = "清空聊天记录",
        onDismiss = { if (!operating) onDismiss() },
        confirmText = if (operating) "正在清空…" else "清空",
        confirmEnabled = true,
        onConfirm = { if (!operating) onConfirm(canClearEveryone && everyone) },
    ) {
        // Uses the same canClearEveryone && everyone gate as onConfirm, so the text always
        // describes the scope a confirm would use.
        Text(
            if (canClearEveryone && everyone) {
                "将为会话成员删除可同步的聊天消息。"
            } else {
                "只清空此设备上的聊天记录。"
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        if (canClearEveryone) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = everyone,
                    onCheckedChange = { everyone = it },
                    enabled = !operating,
                )
                Text("为所有人删除", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
