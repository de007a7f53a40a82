/*
 * Resolves a saved item's origin to a conversation and hands it to the callback. Failures are
 * reported in UI state, and the opening flag is cleared whether the call succeeds or fails.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.SavedOrigin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun ChatRoomViewModel.openSavedSource(
    origin: SavedOrigin,
    opened: (Conversation, String?) -> Unit
) {
    try {
        val (conversation, highlightId) = AppContainer.chatFeatures.resolveSavedSource(origin)
        opened(conversation, highlightId)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of surfacing it as an error.
        throw cancelled
    } catch (error: Exception) {
        _state.update { it.copy(error = error.message ?: "原聊天暂时无法打开") }
    } finally {
        _openingSource.value = false
    }
}
