package com.telbenex.im.feature.group

import com.telbenex.im.domain.model.GroupMember

/**
 * Add and Remove carry no data, so each is a single shared instance alongside per-member cells.
 */
internal sealed interface GroupMemberGridItem {
    data class Member(val member: GroupMember) : GroupMemberGridItem
    data object Add : GroupMemberGridItem
    data object Remove : GroupMemberGridItem
}
