/*
 * Confirms deletion of the picked messages and passes onConfirm true only when the "for everyone"
 * option is both shown and ticked. While isDeleting is true, outside taps do not dismiss, both
 * buttons and the checkbox are disabled, and the confirm label changes. An error from the caller
 * is shown under the explanation.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import com.telbenex.im.domain.model.Message
import com.telbenex.im.ui.components.TelbenexAlertDialog

/**
 * Asks before deleting the picked messages. showAll offers "also delete for the other side";
 * enabled says whether that option may be ticked.
 */
@Composable
internal fun MessageDeleteConfirmation(
    messages: List<Message>,
    showAll: Boolean,
    enabled: Boolean,
    currentUid: Long,
    isDeleting: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: (Boolean) -> Unit,
) {
    // Starts unticked and is kept in the dialog's own state across recompositions.
    var everyone by remember { mutableStateOf(false) }
    // True when every picked message was sent by currentUid, which picks the checkbox label; an
    // empty list also counts as true.
    val own = messages.all { it.fromUid == currentUid }
    TelbenexAlertDialog(
        onDismissRequest = { if (!isDeleting) onDismiss() },
        title = { Text(if (messages.size > 1) "删除 ${messages.size} 条消息？" else "删除消息？") },
        text = {
            Column {
                // The explanation follows the tick at once, even before confirming.
                Text(if (everyone) "消息将从双方的聊天记录中删除。" else "消息只从你的聊天记录中删除。")
                if (showAll) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Disabling only locks the box; a tick already made stays in everyone.
                        Checkbox(checked = everyone, onCheckedChange = { everyone = it }, enabled = enabled && !isDeleting)
                        Text(if (own) "同时为对方删除" else "为所有人删除")
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(showAll && everyone) }, enabled = !isDeleting) {
                // The confirm label switches to its in-progress text while isDeleting is true.
                Text(if (isDeleting) "删除中…" else "删除", color = Color(0xFFE53935))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isDeleting) { Text("取消") } },
    )
}
