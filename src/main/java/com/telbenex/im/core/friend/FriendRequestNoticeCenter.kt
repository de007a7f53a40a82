/*
 * Tracks the pending friend-request count as a StateFlow kept within 0..99 and emits one popup
 * event per new request through a SharedFlow. The count is set by setPendingCount and reset by
 * clear.
 */
package com.telbenex.im.core.friend

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 实时好友申请提醒中心。
 *
 * 记录尚未处理的新申请数量（最多 99），并通过一次性事件触发弹窗。
 */
object FriendRequestNoticeCenter {

    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()

    /**
     * With no replay, events emitted while nothing collects are lost. The single extra buffer slot
     * lets tryEmit queue one event for a slow collector.
     */
    private val _popup = MutableSharedFlow<FriendRequestNotice>(extraBufferCapacity = 1)
    val popup: SharedFlow<FriendRequestNotice> = _popup.asSharedFlow()

    fun notifyRequest(fromName: String, message: String) {
        // update applies the increment atomically, so concurrent calls don't lose counts, and 99
        // plus one stays 99.
        _pendingCount.update { (it + 1).coerceAtMost(99) }
        _popup.tryEmit(
            FriendRequestNotice(
                fromName = fromName.ifBlank { "新的朋友" },
                message = message.ifBlank { "请求添加你为好友" }
            )
        )
    }

    fun setPendingCount(count: Int) {
        // For example, -3 becomes 0 and 150 becomes 99.
        _pendingCount.value = count.coerceIn(0, 99)
    }

    fun clear() {
        _pendingCount.value = 0
    }
}
