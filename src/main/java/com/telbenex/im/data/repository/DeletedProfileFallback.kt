/*
 * Builds a placeholder FriendDetail for a user marked deleted, taking display fields from a friend
 * row first and a group member row second.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.FriendEntity
import com.telbenex.im.data.local.entity.GroupMemberEntity
import com.telbenex.im.domain.model.FriendDetail

fun deletedProfileFallback(
    userId: Long,
    friend: FriendEntity?,
    member: GroupMemberEntity?,
    confirmedDeleted: Boolean
): FriendDetail? {
    if (friend == null && member == null) return null
    // Without caller confirmation, a userDeleted flag on either row is required, so a friend row
    // with userDeleted false and no member row gives null.
    if (!confirmedDeleted &&
        friend?.userDeleted != true && member?.userDeleted != true
    ) return null
    // A friend row's name, avatar and status win; without one, status is 0.
    return FriendDetail(
        userId = userId,
        username = "",
        nickname = friend?.name ?: member?.nickname.orEmpty(),
        avatar = friend?.avatar ?: member?.avatar,
        remark = friend?.remark,
        isFriend = friend != null,
        status = friend?.status ?: 0,
        0,
        userDeleted = true,
    )
}
