package com.telbenex.im.data.repository

import com.telbenex.im.core.network.UserDto
import com.telbenex.im.data.local.entity.FriendEntity
import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.data.local.entity.GroupMemberEntity
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.domain.model.User

// Row-to-model mappings for groups, members and friends; the local-only columns (deleted, times)
// stay behind.
internal fun GroupEntity.toDomain() = Group(groupId, name, avatar, ownerId, notice, memberCount)

internal fun GroupMemberEntity.toDomain() = GroupMember(
    groupId = groupId,
    userId = userId,
    nickname = nickname,
    avatar = avatar,
    role = role,
    muteUntil = muteUntil,
    userStatus = userStatus,
    userDeleted = userDeleted,
    publicNickname = publicNickname,
    username = username,
    remark = remark,
)

// The friend row keeps only the display name, so username stays empty.
internal fun FriendEntity.toDomain() = User(friendId, "", name, avatar, remark, userStatus, userDeleted)

internal fun UserDto.toDomain() = User(userId, username, nickname, avatar, remark)
