/*
 * Renders chat folders as a list that can be reordered by dragging a row or by accessibility move
 * actions, and only while editable is false. A drag edits a draft copy of the order, which is
 * shown instead of folders, auto-scrolls near the list edges and swaps rows as the pointer crosses
 * their middles. On release, the live list and the new id order go to onReorder, and new drags and
 * scrolling are blocked until its completion callback clears the draft. If folders changes during
 * a drag, the drag is dropped and a conflict message appears above the list.
 */
package com.telbenex.im.feature.folders

import android.view.MotionEvent
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.telbenex.im.domain.model.ChatFolder
import com.telbenex.im.domain.model.FolderRuleMode
import com.telbenex.im.domain.model.movedFolderIds

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun FolderOrderList(
    folders: List<ChatFolder>,
    editable: Boolean,
    onEdit: (ChatFolder) -> Unit,
    onReorder: (List<ChatFolder>, List<String>, () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val listState = rememberLazyListState()
    // Order shown while dragging or awaiting a commit; null makes the list show folders directly.
    val draft = remember { mutableStateOf<List<ChatFolder>?>(null) }
    // Snapshot of folders taken at drag start, compared with incoming folders to detect changes
    // made elsewhere.
    val base = remember { mutableStateOf<List<ChatFolder>>(emptyList()) }
    val moving = remember { mutableStateOf<String?>(null) }
    val pointer = remember { mutableFloatStateOf(0f) }
    // Screen y of the list's top edge, so pointer holds list-relative offsets like the item infos.
    val origin = remember { mutableFloatStateOf(0f) }
    // True from handing an order to onReorder until its completion callback runs.
    val committing = remember { mutableStateOf(false) }
    val conflict = remember { mutableStateOf<String?>(null) }
    // Updated-state holders let the touch handlers and the frame loop read the newest folders and
    // callback without being recreated.
    val latest = rememberUpdatedState(folders)
    val handler = rememberUpdatedState(onReorder)
    val display = draft.value ?: folders
    val edgeBand = with(density) { 64.dp.toPx() }

    // Swaps the dragged folder with the visible item under the pointer once the pointer passes that item's middle.
    fun moveByPointer() {
        val id = moving.value ?: return
        val current = draft.value ?: return
        val dragged = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == id } ?: return
        // Skips until the layout has caught up with the last swap, so one pointer position cannot
        // trigger a second swap against a stale layout.
        if (dragged.index != current.indexOfFirst { it.id == id }) return
        val y = pointer.floatValue
        // When the pointer is below the dragged row's middle it must pass below the target's
        // middle, otherwise above it, so a row only swaps once the pointer has crossed half of it
        // in that direction.
        val target = listState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
            item.key != id && y >= item.offset && y <= item.offset + item.size &&
                if (y > dragged.offset + dragged.size / 2f) y > item.offset + item.size / 2f else y < item.offset + item.size / 2f
        } ?: return
        // The target must also still sit where the draft places it.
        if (target.index != current.indexOfFirst { it.id == target.key }) return
        draft.value = movedFolderIds(current.map { it.id }, id, target.key as String).map { key -> current.first { it.id == key } }
    }

    // Runs whenever folders changes; only an active drag whose starting snapshot no longer matches
    // is cancelled.
    LaunchedEffect(folders) {
        if (moving.value != null && folders != base.value) {
            moving.value = null
            draft.value = null
            conflict.value = "文件夹已在其他设备更新，请重新排序"
        }
    }
    // Restarts whenever the dragged id changes, so setting moving to null ends this per-frame
    // loop.
    LaunchedEffect(moving.value) {
        if (moving.value == null) return@LaunchedEffect
        // Waits one frame so the first pass sees a layout that includes the pressed row.
        withFrameNanos { }
        while (true) {
            val layout = listState.layoutInfo
            val y = pointer.floatValue
            val header = layout.viewportStartOffset + edgeBand
            val footer = layout.viewportEndOffset - edgeBand
            // Speed grows with depth into the edge band and is clamped to 2–18 px per frame; with
            // the band ending at 160 px, a pointer at 40 px gives 120 / 6 = 20, clamped to -18,
            // and a pointer at 150 px gives about 1.7, raised to -2.
            val scroll = if (y < header) -((header - y) / 6).coerceIn(2f, 18f)
            else if (y > footer) ((y - footer) / 6).coerceIn(2f, 18f) else 0f
            if (scroll != 0f) listState.scrollBy(scroll)

            // Checks for a swap after scrolling, because scrolling moves rows under a pointer that
            // stands still.
            moveByPointer()
            if (moving.value == null) break
            withFrameNanos { }
        }
    }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        conflict.value?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // Scrolling by hand is turned off during a drag or commit so the list does not scroll
        // against the drag.
        LazyColumn(Modifier.weight(1f), state = listState, userScrollEnabled = moving.value == null && !committing.value) {
            items(display, key = { it.id }) { folder ->
                fun move(delta: Int) {
                    // Ignored during a drag or a pending commit, so only one reorder is in flight
                    // at a time.
                    if (editable || committing.value || moving.value != null) return
                    val live = latest.value
                    val index = live.indexOfFirst { it.id == folder.id }
                    // Moving the first row up or the last row down finds no neighbour and does
                    // nothing.
                    val neighbor = live.getOrNull(index + delta) ?: return
                    val keys = live.map { it.id }
                    val ids = movedFolderIds(keys, folder.id, neighbor.id)
                    draft.value = ids.map { key -> live.first { it.id == key } }
                    moving.value = null
                    // An unchanged order clears the draft without calling onReorder.
                    if (keys == ids) {
                        draft.value = null
                        return
                    }
                    committing.value = true
                    // The completion callback clears the draft, so the list returns to showing
                    // folders, which should then hold the new order.
                    handler.value(live, ids) { committing.value = false; draft.value = null }
                }
                Row(Modifier.fillMaxWidth().semantics { if (!editable) { customActions = listOf(
                    CustomAccessibilityAction("上移文件夹 ${folder.name}") { move(-1); true },
                    CustomAccessibilityAction("下移文件夹 ${folder.name}") { move(1); true },
                ) } } // 无障碍操作提供拖动之外的移动方式。
                    .pointerInteropFilter {
                        // 按下即开始拖动，松开或取消时提交新顺序。
                        when (it.actionMasked) {
                            // Returning true claims the whole touch stream for this row, so later
                            // MOVE and UP events reach this handler.
                            MotionEvent.ACTION_DOWN -> if (!editable && !committing.value) {
                                base.value = latest.value; draft.value = latest.value; conflict.value = null
                                // rawY - y is the row's top on screen; subtracting the row's
                                // offset in the list gives the list's top, with 0 used if the row
                                // is not laid out.
                                origin.floatValue = it.rawY - it.y - (listState.layoutInfo.visibleItemsInfo.firstOrNull { info -> info.key == folder.id }?.offset ?: 0)
                                pointer.floatValue = it.rawY - origin.floatValue; moving.value = folder.id; haptic.performHapticFeedback(HapticFeedbackType.LongPress); true
                            } else false
                            MotionEvent.ACTION_MOVE -> if (moving.value == folder.id) { pointer.floatValue = it.rawY - origin.floatValue; moveByPointer(); true } else false
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                if (moving.value == folder.id) {
                                    moving.value = null
                                    val live = latest.value
                                    val keys = live.map { it.id }
                                    // The draft may already have been cleared by a conflict, in
                                    // which case the live order is compared with itself and
                                    // nothing is committed.
                                    val ids = (draft.value ?: live).map { it.id }
                                    if (keys == ids) draft.value = null
                                    else {
                                        committing.value = true
                                        handler.value(live, ids) { committing.value = false; draft.value = null }
                                    }
                                    true
                                } else false
                            }
                            else -> false
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.DragHandle, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(10.dp))
                    Text(folder.name, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                    if (!editable) IconButton({ onEdit(folder) }) { Icon(Icons.Default.Edit, "编辑文件夹 ${folder.name}") }
                    // One-based position in the order currently shown, so the numbers update live
                    // while dragging.
                    Text("${display.indexOf(folder) + 1}", style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.width(12.dp))
                    Text(if (folder.mode == FolderRuleMode.Filter) "统一过滤" else "手动", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
