/*
 * Lets safety notices through only in group chats; in other chats each emission becomes null.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.network.SafetyNoticeDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun ChatRoomViewModel.groupSafetyNotices(notices: Flow<SafetyNoticeDto?>) =
    notices.map { notice -> notice.takeIf { isGroup } }
