/*
 * Renders a scrollable checklist of conversations for choosing folder members, optionally followed
 * by placeholder rows for IDs in missing. Selection lives in the caller's MutableState set, and
 * each toggle assigns a new set so Compose sees the change. Category and keyword are only read, to
 * reset the list.
 */
package com.telbenex.im.feature.folders

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.ui.components.SavedMessagesAvatar
import com.telbenex.im.ui.components.TelbenexAvatar

@Composable
private fun FolderEditorList(
    visible: List<Conversation>,
    selected: MutableState<Set<Long>>,
    busy: Boolean,
    ownerUid: Long,
    showMissing: Boolean,
    missing: Set<Long>,
    category: MutableIntState,
    keyword: MutableState<String>,
) {
    // keyed by category/search query: on a filter switch the fresh list opens at the
    // top instead of carrying over the previous category's scroll offset.
    key(category.intValue, keyword.value) {
        LazyColumn {
            // Rows are keyed by convId so each row's state follows its conversation when the list
            // reorders; LazyColumn requires these keys to be unique.
            items(visible.size, key = { visible[it].convId }) { index ->
                val conv = visible[index]
                val checked = conv.convId in selected.value
                FolderSelectionRow(title = conv.title, checked = checked, enabled = !busy,
                    onToggle = {
                        selected.value = if (conv.convId in selected.value) {
                            // Set minus returns a new set; assigning it, rather than changing the
                            // old one, is what triggers recomposition.
                            selected.value - conv.convId
                        } else {
                            selected.value + conv.convId
                        }
                    },
                    leading = {
                        // type 1 pointing at the owner is the "saved messages" chat
                        if (conv.type == 1 && conv.targetId == ownerUid) {
                            SavedMessagesAvatar(Modifier.size(40.dp))
                        } else {
                            TelbenexAvatar(conv.avatar, Modifier.size(40.dp), conv.title)
                        }
                    },
                    startPadding = 16.dp,
                )
                // 68.dp exceeds the 16.dp start padding plus the 40.dp avatar, so the divider
                // begins after the avatar.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 68.dp),
                    thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant,
                )
            }
            // Sorting fixes row order regardless of set iteration, e.g. missing {9, 3} shows 3
            // then 9. These rows are always checked, and a tap can only remove the ID from the
            // selection.
            if (showMissing) items(missing.sorted(), key = { it }) { convId ->
                FolderSelectionRow(
                    title = "暂未加载的聊天", checked = true, enabled = !busy,
                    onToggle = { selected.value = selected.value - convId },
                    leading = { TelbenexAvatar(null, Modifier.size(40.dp), "missing") },
                    startPadding = 16.dp,
                )
            }
        }
    }
}
