/*
 * Lays out the contacts screen as one column: a search box that opens global search, two shortcut
 * rows, a tab row, and then either the friend list or the group list. The selected tab index lives
 * in selectedTabState, which the tab row, its indicator, its tabs and the when branch below all
 * read, so changing it switches the list on the next recomposition. Long presses don't open
 * anything here; they write a ContactMenuTarget holding the pressed item and its vertical offset
 * into menuTargetState for the caller to act on.
 */
package com.telbenex.im.feature.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.ui.components.ContactShortcutRow
import com.telbenex.im.ui.components.TelbenexSearchEntry
import com.telbenex.im.ui.theme.telegramBlue
import com.telbenex.im.ui.theme.telbenexIconBlue

/**
 * 联系人脚手架内容。
 */
@Composable
internal fun ContactsScreenContent(
    padding: PaddingValues,
    showNewFriendDot: Boolean,
    selectedTabState: MutableIntState,
    uiState: ContactsUiState,
    menuTargetState: MutableState<ContactMenuTarget?>,
    onNewFriend: () -> Unit,
    onOpenSystemNotify: (Long) -> Unit,
    onOpenFriendDetail: (Long) -> Unit,
    onOpenGroup: (Long, String) -> Unit,
    onOpenGlobalSearch: () -> Unit,
) {
    // The background comes before the scaffold padding, so the colour also fills the inset area
    // while the children start inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(padding),
    ) {
        // 顶部搜索框（点击跳转到全局搜索页）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            TelbenexSearchEntry(onClick = onOpenGlobalSearch)
        }

        // The red dot follows the showNewFriendDot flag passed in by the caller.
        ContactShortcutRow(
            icon = Icons.Default.PersonAdd,
            title = "新的朋友",
            accentColor = telegramBlue,
            showDot = showNewFriendDot,
            onClick = onNewFriend,
        )
        // The announcements row never shows a dot and always opens the system notification with
        // the fixed id 999999L.
        ContactShortcutRow(
            icon = Icons.Default.Campaign,
            title = "官方公告",
            accentColor = telbenexIconBlue,
            showDot = false,
            onClick = { onOpenSystemNotify(999999L) },
        )

        TabRow(
            selectedTabIndex = selectedTabState.intValue,
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = telegramBlue,
            indicator = { positions -> ContactsTabIndicator(positions, selectedTabState) },
            tabs = { ContactsTabs(selectedTabState) },
        )

        // 按选中的标签页显示好友列表或群组列表
        when (selectedTabState.intValue) {
            // Index 0 shows friends; weight(1f) gives the list whatever height is left under the
            // header rows, and any index other than 0 or 1 shows no list at all.
            0 -> FriendList(
                list = uiState.friends,
                modifier = Modifier.weight(1f),
                values = PaddingValues(bottom = 12.dp),
                onOpenFriendDetail = onOpenFriendDetail,
                onLongClick = { user, offsetY ->
                    menuTargetState.value = ContactMenuTarget(user, null, offsetY)
                },
            )
            // Index 1 shows groups and passes myUid along; a long press here stores the group with
            // a null user, the mirror of the friend branch.
            1 -> GroupList(
                list = uiState.groups,
                myUid = uiState.myUid,
                modifier = Modifier.weight(1f),
                values = PaddingValues(bottom = 12.dp),
                onOpenGroup = onOpenGroup,
                onLongClick = { group, offsetY ->
                    menuTargetState.value = ContactMenuTarget(null, group, offsetY)
                },
            )
        }
    }
}
