package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.FriendEntity
import com.telbenex.im.data.local.entity.GroupMemberEntity
import com.telbenex.im.domain.model.GroupMember

// Members without their own status take status and deleted flag from the matching friend entry.
internal fun combineMembers(members: List<GroupMemberEntity>, friends: List<FriendEntity>): List<GroupMember> {
    // With duplicate friendIds, associateBy keeps the last entry.
    val byId = friends.associateBy { it.friendId }
    // Only a member with no status and not deleted borrows friend values.
    return members.map { member -> val friend = byId[member.userId]; val domain = member.toDomain(); if (domain.userStatus == null && !domain.userDeleted && friend != null) domain.copy(userStatus = friend.userStatus, userDeleted = friend.userDeleted) else domain }
}
