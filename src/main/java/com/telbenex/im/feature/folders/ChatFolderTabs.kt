package com.telbenex.im.feature.folders

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.ChatFolder
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.ui.theme.telegramBlue

/**
 * Folder tabs above the chat list: "all", the user's folders, and "guests" while visitor chats
 * exist. Tapping the tab already selected asks the list to jump back instead. Long-pressing one of
 * the user's folders opens its menu, with the tabs' window bottom for the menu to open below.
 */
@Composable
fun ChatFolderTabs(
    folders: List<ChatFolder>,
    conversations: List<Conversation>,
    selectedFolderId: String,
    onSelectedFolderChange: (String) -> Unit,
    onManageFolders: () -> Unit,
    onJumpRefresh: () -> Unit,
    onFolderMenu: (String, Float) -> Unit,
) {
    val guests = selectedFolderId == "guests" || conversations.any { it.title.startsWith("【访客】") }
    val tabs = listOf("all" to "全部") + folders.map { it.id to it.name } + if (guests) listOf("guests" to "访客") else emptyList()
    val tabsBottom = remember { floatArrayOf(0f) }
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).onGloballyPositioned { tabsBottom[0] = it.boundsInWindow().bottom },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LazyRow(Modifier.weight(1f)) {
            items(tabs, key = { it.first }) { (id, name) ->
                val active = id == selectedFolderId
                Text(
                    name,
                    color = if (active) telegramBlue else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
                    modifier = Modifier
                        .combinedClickable(
                            // "all" and "guests" are no folders of the user's, so they have no menu.
                            onLongClick = { onFolderMenu(id, tabsBottom[0]) }.takeIf { folders.any { it.id == id } },
                        ) { if (active) onJumpRefresh() else onSelectedFolderChange(id) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }
        IconButton(onClick = onManageFolders) { Icon(Icons.Outlined.Tune, contentDescription = "管理文件夹") }
    }
}
