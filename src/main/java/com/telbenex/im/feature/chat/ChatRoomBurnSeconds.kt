/*
 * Stores the conversation's burn time after clamping it, then copies the stored value into the
 * view state.
 */
package com.telbenex.im.feature.chat

import kotlinx.coroutines.flow.update

internal suspend fun ChatRoomViewModel.updateBurnSeconds(seconds: Int) {
    // For example, 700000 becomes 604800 (one week), and -5 becomes 0.
    val safeSeconds = seconds.coerceIn(0, 604_800)
    repository.setConversationBurnSeconds(convId, safeSeconds)
    _state.update { it.copy(burnSeconds = safeSeconds) }
}
