/*
 * Renders one chat folder as a row of a reorderable list, with a drag handle on the left and an
 * edit arrow on the right. Long-pressing the handle starts a drag whose start, move, end and
 * cancel handlers come from separate listener factories. All of them get the same shared state
 * holders: the id being dragged, the draft and baseline orders, the pending flag, the drag centre,
 * the list state and the hint. Tapping the row passes the folder to onEdit.
 */
package com.telbenex.im.feature.folders

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.ChatFolder

/**
 * The caller owns every MutableState passed in. The row reads pending and dragging when it
 * recomposes, so a drag on one row or a pending save turns off taps on every row that shares those
 * holders.
 */
@Composable
internal fun FolderOrderRow(
    folder: ChatFolder,
    busy: Boolean,
    pending: MutableState<Boolean>,
    dragging: MutableState<String?>,
    currentFolders: State<List<ChatFolder>>,
    draft: MutableState<List<ChatFolder>>,
    baseline: MutableState<List<ChatFolder>>,
    request: State<(List<ChatFolder>, List<String>, () -> Unit) -> Unit>,
    center: MutableFloatState,
    list: LazyListState,
    hint: MutableState<String?>,
    haptic: HapticFeedback,
    onEdit: (ChatFolder) -> Unit,
) {
    Column(Modifier) {
        ListItem(
            headlineContent = { Text(folder.name) },
            supportingContent = { folderSupporting(folder) },
            leadingContent = {
                val semantics = remember(busy, currentFolders, request, folder) {
                    // The cached semantics are rebuilt only when busy, the folder, or the
                    // currentFolders or request holders change; the other holders are passed as
                    // objects, and their values are not read here.
                    dragHandleSemantics(folder, busy, pending, dragging, currentFolders, draft, request)
                }
                Icon(
                    Icons.Default.DragHandle,
                    contentDescription = "\u62d6\u52a8\u6392\u5e8f\uff1a${folder.name}",
                    modifier = Modifier.size(48.dp).semantics(properties = semantics)
                        .pointerInput(folder.id, busy, pending.value) {
                            // Long-press on the handle starts reordering, unless a save is running.
                            if (!busy && !pending.value) {
                                // pointerInput is keyed on busy and pending.value, so the block
                                // restarts when either one changes. A handle left without a
                                // detector during a save gets its long-press detector back once
                                // both are false again.
                                detectDragGesturesAfterLongPress(
                                    onDragStart = dragStartListener(list, folder, haptic, currentFolders, baseline, draft, center, dragging, hint),
                                    onDragEnd = dragEndListener(folder, dragging, baseline, draft, pending, request),
                                    onDragCancel = dragCancelListener(folder, dragging, draft),
                                    onDrag = dragListener(folder, dragging, center, list, draft),
                                )
                            }
                        }.padding(12.dp),
                )
            },
            trailingContent = {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    "\u7f16\u8f91${folder.name}",
                    Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            modifier = Modifier.clickable(
                enabled = !busy && !pending.value && dragging.value == null,
                onClick = { onEdit(folder) },
            ),
        )
        // Each row draws its own divider, so the last row also ends with one.
        HorizontalDivider(Modifier.padding(start = 80.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}
