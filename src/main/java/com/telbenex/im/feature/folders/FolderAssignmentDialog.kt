/*
 * Shows a bottom sheet where the user ticks which chat folders one conversation belongs to, then
 * saves the changes. FolderAssignmentDialog collects the folder list, conversation list, busy flag
 * and error from the view model's state flows, finds the conversation's title, and passes
 * everything to FolderAssignmentSheet. The sheet keeps its own map of pending overrides keyed by
 * folder id on top of the memberships from folderMemberships, so toggling changes nothing in the
 * model until save sends the filtered overrides to model.assign. FolderSelectionRow draws one
 * toggleable row and is used here with a folder icon.
 */
package com.telbenex.im.feature.folders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.ChatFolder
import com.telbenex.im.domain.model.folderMemberships
import com.telbenex.im.ui.feedback.MessageEffect

/**
 * Connects the view model to the sheet. The manage callback calls dismiss before manage, so the
 * sheet is asked to close before the management action runs, and save passes dismiss along to
 * model.assign.
 */
@Composable
fun FolderAssignmentDialog(
    conversationId: Long,
    model: ChatFoldersViewModel,
    manage: () -> Unit,
    dismiss: () -> Unit,
) {
    val folders by model.folders.collectAsState()
    val conversations by model.conversations.collectAsState()
    val busy by model.busy.collectAsState()
    val error by model.error.collectAsState()
    // If no conversation in the list has this id, the title is null and the sheet shows its
    // fallback subtitle instead.
    val conversation = conversations.firstOrNull { it.convId == conversationId }
    val conversationTitle = conversation?.title
    FolderAssignmentSheet(
        conversationId = conversationId,
        conversationTitle = conversationTitle,
        folders = folders,
        busy = busy,
        error = error,
        manage = {
            dismiss()
            manage()
        },
        dismiss = dismiss,
        save = { model.assign(conversationId, it, dismiss) }
    )
}

/**
 * Takes all data and callbacks as parameters; the only state it owns is the override map and the
 * search query, both remembered per conversationId so they reset when the id changes.
 */
@Composable
internal fun FolderAssignmentSheet(
    conversationId: Long,
    conversationTitle: String?,
    folders: List<ChatFolder>,
    busy: Boolean,
    error: String?,
    manage: () -> Unit,
    dismiss: () -> Unit,
    save: (Map<String, Boolean>) -> Unit,
) {
    // Maps folder id to the membership the user wants; only folders the user has toggled appear
    // here, e.g. unticking a checked folder "a" gives {"a" to false}.
    var overrides by remember(conversationId) { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    var query by remember(conversationId) { mutableStateOf("") }
    // Recomputed on every recomposition from the current folder list and the pending overrides;
    // rows test membership with `in` and the count text uses its size.
    val selected = folderMemberships(folders, conversationId, overrides)
    // Case-insensitive substring match on the trimmed query; an empty or blank query keeps every
    // folder because contains("") is true. Filtering only hides rows, so overrides for hidden
    // folders stay in the map and are still saved.
    val visible = folders.filter { it.name.contains(query.trim(), ignoreCase = true) }
    val colors = MaterialTheme.colorScheme
    val highlight = colors.surface
    val onHighlight = colors.onSurface
    val menuColor = colors.onSurfaceVariant
    // The confirmValueChange lambda is captured once by the sheet state, so it reads busy through
    // this updated state rather than the value from the first composition.
    val currentBusy by rememberUpdatedState(busy)
    // Refuses a move to Hidden while busy, so a swipe cannot close the sheet mid-save;
    // skipPartiallyExpanded opens it straight to full height.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden || !currentBusy },
    )
    // Outside taps and back presses are also ignored while busy, matching the swipe guard above.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) dismiss() },
        sheetState = sheetState,
        containerColor = highlight,
        contentColor = onHighlight,
        tonalElevation = 0.dp,
    ) {
        // Caps the sheet at 82% of the screen height, e.g. 656dp on an 800dp screen; the list
        // below takes the leftover space through weight(1f).
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.82f),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "\u52a0\u5165\u6587\u4ef6\u5939",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Calls dismiss without saving, so pending overrides are not sent to save.
                TextButton(
                    onClick = dismiss,
                    enabled = !busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = menuColor),
                ) { Text("\u5b8c\u6210") }
            }
            // Shows the conversation title, or a fixed prompt string when the title is null or
            // blank.
            Text(
                conversationTitle?.takeIf { it.isNotBlank() }
                    ?: "\u9009\u62e9\u8981\u52a0\u5165\u7684\u6587\u4ef6\u5939",
                Modifier.padding(horizontal = 20.dp),
                color = menuColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The count comes from selected, so it already includes overrides and changes the
            // moment a row is toggled.
            Text(
                "\u5df2\u9009\u62e9 " + selected.size +
                    " \u4e2a \u00b7 \u53ef\u591a\u9009\uff0c\u53d6\u6d88\u52fe\u9009\u5373\u53ef\u79fb\u51fa",
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = menuColor,
                style = MaterialTheme.typography.bodySmall,
            )
            // The field appears with six or more folders; the query check keeps it visible if the
            // folder count drops below six while a filter is still typed, so the filter can still
            // be cleared.
            if (folders.size >= 6 || query.isNotEmpty()) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 12.dp),
                    enabled = !busy,
                    placeholder = { Text("\u641c\u7d22\u6587\u4ef6\u5939") },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, tint = menuColor) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = onHighlight,
                        unfocusedTextColor = onHighlight,
                        focusedContainerColor = colors.surfaceVariant,
                        unfocusedContainerColor = colors.surfaceVariant,
                        disabledContainerColor = colors.surfaceVariant,
                        cursorColor = colors.primary,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        disabledBorderColor = Color.Transparent,
                    ),
                )
            }
            MessageEffect(error)
            HorizontalDivider(color = colors.outlineVariant)
            // With nothing to show, the message is chosen in order: loading while busy, then an
            // empty folder list, otherwise no folder matching the query.
            if (visible.isEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Outlined.Folder, contentDescription = null,
                        modifier = Modifier.size(36.dp), tint = menuColor,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        when {
                            busy -> "\u6b63\u5728\u52a0\u8f7d\u6587\u4ef6\u5939\u2026"
                            folders.isEmpty() -> "\u8fd8\u6ca1\u6709\u6587\u4ef6\u5939"
                            else -> "\u6ca1\u6709\u627e\u5230\u5339\u914d\u7684\u6587\u4ef6\u5939"
                        },
                        color = menuColor,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Rows are keyed by folder id so each keeps its identity as filtering changes
                    // positions. A toggle stores the opposite of the shown state, so toggling
                    // twice restores the look but leaves an entry: a checked folder goes to false,
                    // then true, and the map still holds true.
                    items(visible, key = { it.id }) { folder ->
                        val checked = folder.id in selected
                        FolderSelectionRow(
                            title = folder.name,
                            checked = checked,
                            enabled = !busy,
                            onToggle = {
                                overrides = overrides + (folder.id to !checked)
                            },
                            leading = {
                                Icon(Icons.Outlined.Folder, contentDescription = null, tint = colors.primary)
                            },
                        )
                    }
                }
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
                // One of two labels depending on whether the folder list is empty; disabled while
                // busy like every other control.
                TextButton(
                    onClick = manage,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = colors.primary),
                ) {
                    Text(
                        if (folders.isEmpty()) "\u65b0\u5efa\u6587\u4ef6\u5939"
                        else "\u7ba1\u7406\u6587\u4ef6\u5939",
                    )
                }
                // Saving is offered only when at least one folder exists.
                if (folders.isNotEmpty()) {
                    Button(
                        onClick = {
                            save(
                                buildMap {
                                    // Only overrides whose folder id is still in the current list
                                    // are sent, so entries for folders that disappeared meanwhile
                                    // are dropped: overrides {a:true, b:false} with only folder a
                                    // present save {a:true}. Folders never toggled are not in the
                                    // map at all.
                                    overrides.forEach { (folderId, shouldContain) ->
                                        if (folders.any { it.id == folderId }) put(folderId, shouldContain)
                                    }
                                },
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.primary,
                            contentColor = colors.onPrimary,
                        ),
                    ) {
                        // While busy the button is disabled and shows a small spinner in place of
                        // its label.
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )
                        } else Text("\u4fdd\u5b58")
                    }
                }
            }
        }
    }
}

/**
 * Draws one full-width toggleable row with a 40dp leading slot, a one-line title, an optional
 * subtitle and a trailing checkbox; the caller decides the new state in onToggle, and highlighted
 * switches from fixed black-and-white colours to theme roles.
 */
@Composable
fun FolderSelectionRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
    leading: @Composable () -> Unit,
    startPadding: Dp = 20.dp,
    highlighted: Boolean = false,
) {
    // The theme counts as dark when its background luminance is below 0.5; outside highlighted
    // mode that picks pure white or black text and one of two fixed greys.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val foreground = if (highlighted) MaterialTheme.colorScheme.onSurface
        else if (dark) Color.White else Color.Black
    val onForeground = if (highlighted) MaterialTheme.colorScheme.onPrimary
        else if (dark) Color.Black else Color.White
    val muted = if (highlighted) MaterialTheme.colorScheme.onSurfaceVariant
        else if (dark) Color(0xFFAAAAAA) else Color(0xFF666666)
    // Accent for the checked row tint and the checkbox fill; outside highlighted mode it is the
    // same as the text colour.
    val material = if (highlighted) MaterialTheme.colorScheme.primary else foreground
    // A checked row gets the accent at 4.5% alpha as background. The row's toggleable discards the
    // new value and only calls onToggle, so the caller computes the next state itself.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (checked) material.copy(alpha = 0.045f) else Color.Transparent)
            .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = { onToggle() })
            .heightIn(min = 68.dp)
            .padding(horizontal = startPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp),
            contentAlignment = Alignment.Center,
        ) { leading() }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = foreground,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
            if (subtitle != null) {
                Spacer(Modifier.height(3.dp))
                Text(
                    subtitle,
                    color = muted,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.width(16.dp))
        // onCheckedChange is null, so the checkbox has no click handling of its own and taps go to
        // the row's toggleable; the checkmark uses onForeground to contrast with the accent fill.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.size(24.dp),
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = material,
                uncheckedColor = muted,
                checkmarkColor = onForeground,
            ),
        )
    }
}
