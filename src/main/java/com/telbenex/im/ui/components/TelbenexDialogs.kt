/*
 * Builds the app's dialogs on Material 3's AlertDialog. TelbenexAlertDialog forwards every slot
 * and setting to AlertDialog, with 16 dp corners and the theme's surface colours as defaults.
 * TelbenexCenterDialog fills those slots with a title text, a Column of caller content and a pair
 * of text buttons. The confirm, info and input dialogs are narrower entries built on those two.
 * TelbenexDialogInputField is a rounded outlined text field to place in that content.
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/** The Material alert dialog in the app's shape and colours. */
@Composable
fun TelbenexAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    shape: Shape = RoundedCornerShape(16.dp),
    containerColor: Color = MaterialTheme.colorScheme.surface,
    titleContentColor: Color = MaterialTheme.colorScheme.onSurface,
    textContentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    properties: DialogProperties = DialogProperties(),
) {
    // Each argument goes through unchanged, so a caller can override any default. Title and text
    // stay absent when left null, and confirmButton draws nothing if not given.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = shape,
        containerColor = containerColor,
        titleContentColor = titleContentColor,
        textContentColor = textContentColor,
        properties = properties,
    )
}

/**
 * Title, free content and a confirm/cancel pair; a destructive confirm is drawn in the error
 * colour.
 */
@Composable
fun TelbenexCenterDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String = "确定",
    dismissText: String = "取消",
    destructive: Boolean = false,
    confirmEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The dismiss button and a dismiss request from outside the dialog both call onDismiss.
    // Neither button hides the dialog by itself: it stays up as long as the caller keeps composing
    // it, so onConfirm must also clear whatever state shows it.
    TelbenexAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = confirmEnabled,
                colors = if (destructive) {
                    // Only the text colour changes. With destructive false, the theme's default
                    // text-button colours apply.
                    ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                } else {
                    ButtonDefaults.textButtonColors()
                },
            ) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } },
        title = { Text(title) },
        text = { Column(content = content) },
    )
}

@Composable
fun TelbenexConfirmDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String = "确定",
    dismissText: String = "取消",
    destructive: Boolean = false,
) {
    // Arguments are positional in TelbenexCenterDialog's order. confirmEnabled keeps its default,
    // so the confirm button here is always enabled.
    TelbenexCenterDialog(title, onDismiss, onConfirm, confirmText, dismissText, destructive) {
        Text(message)
    }
}

/**
 * Has one button and no onConfirm. Tapping it and dismissing from outside both call onDismiss.
 */
@Composable
fun TelbenexInfoDialog(title: String, message: String, onDismiss: () -> Unit) {
    TelbenexAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text(title) },
        text = { Text(message) },
    )
}

@Composable
fun TelbenexInputDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String = "确定",
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keeps the default cancel label and never marks the confirm button as destructive or
    // disabled.
    TelbenexCenterDialog(title, onDismiss, onConfirm, confirmText, content = content)
}

@Composable
fun TelbenexDialogInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
) {
    // A null label or placeholder passes a null slot rather than an empty Text. Unless given,
    // maxLines follows singleLine: 1 for a single-line field and Int.MAX_VALUE otherwise, so a
    // multi-line field grows from minLines without limit.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        shape = RoundedCornerShape(10.dp),
    )
}
