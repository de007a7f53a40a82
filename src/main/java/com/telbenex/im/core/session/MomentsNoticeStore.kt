package com.telbenex.im.core.session

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Unread moment notices pushed over the WebSocket (MOMENTS_NOTIFY). The revision counts pushes, so
 * a mark-read only clears the badge when nothing new arrived since its list was loaded.
 */
object MomentsNoticeStore {
    private val _hasUnread = MutableStateFlow(false)
    val hasUnread: StateFlow<Boolean> = _hasUnread.asStateFlow()
    private val _updates = MutableStateFlow(0L)
    /** Emits the new revision on every push, so an open notice screen reloads. */
    val updates: StateFlow<Long> = _updates.asStateFlow()

    @Suppress("UNUSED_PARAMETER")
    fun applyNotification(data: JsonObject?) = synchronized(this) {
        _hasUnread.value = true
        _updates.value += 1
    }

    fun currentRevision(): Long = _updates.value

    fun clearIfUnchanged(revision: Long) = synchronized(this) {
        if (_updates.value == revision) _hasUnread.value = false
    }
}
