/*
 * Reconciles message mutations, then, for the saved view, reloads paging state; non-cancellation
 * failures set a generic sync error.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.di.AppContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun ChatRoomViewModel.refreshFeatures(force: Boolean) {
    try {
        AppContainer.messageMutations.reconcile(force)
        if (!isSaved) return
        val page = AppContainer.chatFeatures.savedPage()
        // A null nextBeforeId means there is no older saved page, so savedMore turns false.
        savedCursor = page.nextBeforeId
        savedMore.value = page.nextBeforeId != null
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        _state.update { it.copy(error = "同步失败，可重新进入聊天重试") }
    }
}
