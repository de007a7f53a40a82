/*
 * Adds the member grid section to a lazy list. Member taps pass the tapped member's user id, while
 * invite and remove taps pass the group id. The grid is given the list currently held in members.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telbenex.im.domain.model.GroupMember

@Composable
internal fun LazyItemScope.GroupMemberGridItem(
    isManager: Boolean,
    onOpenMember: (Long) -> Unit,
    onInviteMembers: (Long) -> Unit,
    groupId: Long,
    onRemoveMembers: (Long) -> Unit,
    members: State<List<GroupMember>>,
) {
    GroupSectionSpacer()
    GroupMemberGrid(
        members = members.value,
        isManager = isManager,
        onOpenMember = { member -> onOpenMember(member.userId) },
        onInviteMembers = { onInviteMembers(groupId) },
        onRemoveMembers = { onRemoveMembers(groupId) },
    )
}

/**
 * Names the three kinds of grid cell: one wrapping a member, one for adding and one for removing.
 */
internal sealed interface GroupMemberGridItem {
    data class Member(val member: GroupMember) : GroupMemberGridItem
    data object Add : GroupMemberGridItem
    data object Remove : GroupMemberGridItem
}
