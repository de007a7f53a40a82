/*
 * Writes each friend request notice it receives into a Compose state, so the newest notice
 * replaces any earlier one.
 */
package com.telbenex.im.navigation

import androidx.compose.runtime.MutableState
import com.telbenex.im.core.friend.FriendRequestNotice
import kotlinx.coroutines.flow.FlowCollector

internal class FriendRequestNoticeCollector(
    private val friendRequestNotice: MutableState<FriendRequestNotice?>,
) : FlowCollector<FriendRequestNotice> {
    override suspend fun emit(notice: FriendRequestNotice) {
        friendRequestNotice.value = notice
    }
}
