/*
 * Draws one row of a reorderable folder list inside a lazy list. It finds the folder at the index,
 * marks it active when its id matches the shared dragging id, and wraps the row in a raised,
 * layered Surface while active. The row's visible layout info and the shared center go to
 * FolderOrderListDragLayer. All other shared state passes through to FolderOrderListRowContent.
 */
package com.telbenex.im.feature.folders

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.telbenex.im.domain.model.ChatFolder

class FolderOrderListItemContent(
    private val items: List<ChatFolder>,
    private val list: LazyListState,
    private val dragging: MutableState<String?>,
    private val center: MutableFloatState,
    private val busy: Boolean,
    private val onEdit: (ChatFolder) -> Unit,
    private val pending: MutableState<Int?>,
    private val currentFolders: State<List<ChatFolder>>,
    private val request: State<OrderRequest?>,
    private val haptic: HapticFeedback,
    private val draft: MutableState<List<ChatFolder>>,
    private val baseline: MutableState<List<ChatFolder>>,
    private val hint: MutableState<OrderNoticeMessage?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index falls outside items, so the lazy list's item count must equal
        // items.size.
        val folder = items[index]
        // Because dragging holds a single id or null, at most one row is active, and null matches
        // none.
        val active = dragging.value == folder.id
        // Layout info of this row among the currently visible items, if it is visible.
        val rowInfo = list.layoutInfo.visibleItemsInfo.firstOrNull { item -> item.key == folder.id }
        // For example, an active row gets 6dp tonal and 4dp shadow elevation plus zIndex 1 so it
        // draws above its neighbours, while idle rows get 0dp.
        val elevation = if (active) 6.dp else 0.dp
        val shadowElevation = if (active) 4.dp else 0.dp
        // Rebuilt only when active or rowInfo changes, and rowInfo is null while the row is off
        // screen.
        val layer = remember(active, rowInfo) { FolderOrderListDragLayer(active, rowInfo, center) }
        Surface(
            modifier = Modifier.fillMaxWidth().zIndex(if (active) 1f else 0f)
                .graphicsLayer(layer),
            tonalElevation = elevation,
            shadowElevation = shadowElevation
        ) {
            FolderOrderListRowContent(
                busy,
                onEdit,
                folder,
                pending,
                dragging,
                currentFolders,
                request,
                list,
                haptic,
                draft,
                baseline,
                center,
                hint
            )
        }
    }
}
