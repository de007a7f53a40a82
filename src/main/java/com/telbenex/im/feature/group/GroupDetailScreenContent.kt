/*
 * Renders the group detail screen as one scrolling list whose rows are built from state holders
 * and callbacks passed into the constructor. Rows read the current value of each State while
 * composing, so Compose redraws them when members, group, chat settings or mute state change. User
 * actions go three ways: callbacks that take the group id, view model setters, or writes to
 * MutableState flags that the caller owns. The chat-history search runs in the supplied coroutine
 * scope.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.GroupMember
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds State objects rather than plain values, so each read of value inside invoke picks up the
 * latest data and subscribes that row to changes.
 */
internal class GroupDetailScreenContent(
    private val members: androidx.compose.runtime.State<List<GroupMember>>,
    private val isManager: Boolean,
    private val onOpenMember: (Long) -> Unit,
    private val onInviteMembers: (Long) -> Unit,
    private val groupId: Long,
    private val onRemoveMembers: (Long) -> Unit,
    private val onOpenMemberList: (Long) -> Unit,
    private val title: String,
    private val onEditGroupName: (Long) -> Unit,
    private val onChangeGroupAvatar: (Long) -> Unit,
    private val onOpenGroupManage: (Long) -> Unit,
    private val group: androidx.compose.runtime.State<Group?>,
    private val onEditGroupNotice: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val onSearchChat: (Long, Long, Boolean, String) -> Unit,
    private val chatSettings: androidx.compose.runtime.State<GroupChatSettings>,
    private val muteState: androidx.compose.runtime.State<GroupRepository.GroupMuteState>,
    private val viewModel: GroupDetailViewModel,
    private val isOwner: Boolean,
    private val showQr: androidx.compose.runtime.MutableState<Boolean>,
    private val clearRequestId: androidx.compose.runtime.MutableState<String?>,
    private val confirmClose: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The scaffold padding is applied to the modifier to keep rows clear of the bars, while
        // the 24dp bottom content padding scrolls with the list and leaves space after the last
        // row.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item {
                GroupMemberGridItem(isManager, onOpenMember, onInviteMembers, groupId, onRemoveMembers, members)
            }
            item {
                GroupMemberCountItem(onOpenMemberList, groupId, members)
            }
            item {
                GroupNameItem(title, isManager, onEditGroupName, groupId)
            }
            item {
                GroupToolItem(isManager, onChangeGroupAvatar, groupId, onOpenGroupManage, showQr)
            }
            item {
                GroupNoticeItem(isManager, onEditGroupNotice, groupId, group)
            }
            item {
                GroupSectionSpacer()
                GroupWeChatCell(
                    title = "查找聊天记录",
                    onClick = {
                        scope.launch { searchGroupChat(groupId, title, onSearchChat, group) }
                    },
                )
            }
            item {
                GroupSectionSpacer()
                // Pinned and muted come from chatSettings while muteAll comes from muteState, so a
                // change to either State recomposes this card.
                GroupChatSettingsCard(
                    pinned = chatSettings.value.pinned,
                    muted = chatSettings.value.muted,
                    muteAll = muteState.value.muteAll,
                    isManager = isManager,
                    onPinnedChange = viewModel::setPinned,
                    onMutedChange = viewModel::setMuted,
                    onMuteAllChange = viewModel::setMuteAll,
                )
            }
            item {
                GroupSectionSpacer(height = 12.dp)
                GroupWeChatCell(
                    title = "清空聊天记录",
                    onClick = {
                        // A fresh id marks a new clear request
                        clearRequestId.value = UUID.randomUUID().toString()
                    },
                )
                // The button only raises the confirmation flag and performs no action on the group
                // itself.
                GroupQuitButton(
                    isOwner = isOwner,
                    onClick = { confirmClose.value = true },
                )
            }
        }
    }
}
