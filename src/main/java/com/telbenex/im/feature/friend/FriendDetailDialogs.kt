/*
 * Thin composable wrappers that put friend-screen dialogs onto the shared Telbenex dialog
 * components, while the caller keeps the text state and the callbacks.
 */
package com.telbenex.im.feature.friend

import androidx.compose.runtime.Composable
import com.telbenex.im.ui.components.TelbenexConfirmDialog
import com.telbenex.im.ui.components.TelbenexDialogInputField
import com.telbenex.im.ui.components.TelbenexInputDialog

@Composable
internal fun FriendAddRequestDialog(
    value: String,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    TelbenexInputDialog(
        title = "好友验证",
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        confirmText = "发送"
    ) {
        // The multi-line field shows between two and four lines, leaving room for longer
        // verification messages.
        TelbenexDialogInputField(
            value = value,
            onValueChange = onValueChange,
            placeholder = "请输入验证信息",
            singleLine = false,
            minLines = 2,
            maxLines = 4
        )
    }
}

@Composable
internal fun FriendConfirmDialog(
    action: FriendConfirmAction,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Every action, Unblock included, is drawn with destructive styling, and only the texts come
    // from the enum.
    TelbenexConfirmDialog(
        title = action.title,
        message = action.message,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        confirmText = action.confirmText,
        destructive = true
    )
}
