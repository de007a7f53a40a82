/*
 * Helpers for group member lists: ordering and labels for display, permission checks against the
 * session user id, and keyword filtering. Role 2 counts as owner, 1 as admin and any other value
 * as a plain member.
 */
package com.telbenex.im.feature.group

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.GroupMember
import java.text.Collator
import java.util.Locale

fun sortedGroupMembers(members: List<GroupMember>): List<GroupMember> {
    val collator = Collator.getInstance(Locale.CHINA)
    // Higher roles sort first, so the owner comes before admins and admins before members; ties
    // sort by display name using Chinese collation.
    return members.sortedWith(
        compareByDescending<GroupMember> { it.role }
            .thenComparator { a, b -> collator.compare(a.displayName(), b.displayName()) },
    )
}

fun GroupMember.displayName(): String = nickname.ifBlank { "用户$userId" }

fun groupMemberRoleText(member: GroupMember): String =
    when (member.role) {
        2 -> "群主"
        1 -> "管理员"
        else -> if ((member.muteUntil ?: 0L) > System.currentTimeMillis()) "成员 · 已禁言" else "成员"
    }

fun isGroupManager(
    members: List<GroupMember>,
    group: Group?,
    myUid: Long = AppContainer.sessionManager.uid,
): Boolean {
    // A match on the group's owner id succeeds even before the member list has loaded.
    if (group?.ownerId == myUid) return true
    // A user missing from the list counts as role 0, so not a manager.
    val role = members.firstOrNull { it.userId == myUid }?.role ?: 0
    return role == 2 || role == 1
}

fun isGroupOwner(
    group: Group?,
    myUid: Long = AppContainer.sessionManager.uid,
): Boolean = group?.ownerId == myUid

fun List<GroupMember>.filterByKeyword(keyword: String): List<GroupMember> {
    val query = keyword.trim()
    if (query.isBlank()) return this
    // The name match ignores case, and the id match is a substring test, so "12" matches user
    // 3120.
    return filter { member ->
        member.displayName().contains(query, ignoreCase = true) ||
            member.userId.toString().contains(query)
    }
}
