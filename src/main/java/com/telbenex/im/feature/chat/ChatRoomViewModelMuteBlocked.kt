/*
 * Reports whether group-wide mute blocks the current session user.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.domain.model.GroupMember

internal fun ChatRoomViewModel.muteBlocked(mute: GroupRepository.GroupMuteState, members: List<GroupMember>): Boolean {
    // A user absent from members gets a null role, so muteAll still blocks them.
    val role = members.firstOrNull { it.userId == AppContainer.sessionManager.uid }?.role
    // 角色 1、2 不受全员禁言限制
    return mute.muteAll && role !in setOf(1, 2)
}
