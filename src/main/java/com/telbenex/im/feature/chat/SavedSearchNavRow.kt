/*
 * Shows a saved-search status row with a match counter and previous and next buttons. Both buttons
 * drive one shared index: each click moves the index by one, stores the key of the message at the
 * new index, and increments the jump counter as a signal that another jump was requested.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.MessageKey
import com.telbenex.im.feature.saved.SavedChatSearchState

@Composable
private fun SavedSearchNavRow(
    savedSearch: SavedChatSearchState,
    savedSearchIndex: MutableIntState,
    savedSearchSelectedKey: MutableState<MessageKey?>,
    savedSearchJump: MutableIntState,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
            // Loading takes priority over the index. A negative index means there is no current
            // match. Otherwise the index is shown one-based, so index 2 of 5 messages shows "3 /
            // 5".
            val summary = when {
                savedSearch.loading -> "正在搜索收藏…"
                savedSearchIndex.intValue < 0 -> "没有匹配的消息"
                else -> "${savedSearchIndex.intValue + 1} / ${savedSearch.messages.size}"
            }
            Text(
                text = summary,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Previous is enabled only from index 1 upward, so the decremented index never drops
            // below 0.
            val canPrevious = savedSearchIndex.intValue > 0
            TextButton(
                onClick = {
                    savedSearchIndex.intValue -= 1
                    savedSearchSelectedKey.value = savedSearch.messages[savedSearchIndex.intValue].key
                    savedSearchJump.intValue += 1
                },
                enabled = canPrevious,
            ) { Text("上一条") }
            // The range excludes lastIndex, so next stops at the final match: with 5 messages,
            // indexes 0 to 3 enable it. An index of -1 disables both buttons.
            val canNext = savedSearchIndex.intValue in 0 until savedSearch.messages.lastIndex
            TextButton(
                onClick = {
                    savedSearchIndex.intValue += 1
                    savedSearchSelectedKey.value = savedSearch.messages[savedSearchIndex.intValue].key
                    savedSearchJump.intValue += 1
                },
                enabled = canNext,
            ) { Text("下一条") }
        }
}
