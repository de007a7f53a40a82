/*
 * Adds the member-count row to a lazy list under a one-dp divider; tapping it hands the group id
 * to the member-list callback.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.GroupMember

@Composable
internal fun LazyItemScope.GroupMemberCountItem(
    onOpenMemberList: (Long) -> Unit,
    groupId: Long,
    members: State<List<GroupMember>>,
) {
    GroupSectionSpacer(dividerHeight = 1.dp)
    // The count comes from reading members.value here, so the row recomposes when that list
    // changes.
    GroupWeChatCell(
        title = "群聊成员",
        value = "共${members.value.size}人",
        onClick = { onOpenMemberList(groupId) },
    )
}
