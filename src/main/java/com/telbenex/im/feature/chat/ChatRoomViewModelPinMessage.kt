/*
 * Pins a message through the chat feature service; any failure other than cancellation becomes
 * error text from pinFailureMessage in the UI state.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Message
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun ChatRoomViewModel.pinMessage(message: Message) {
    try {
        AppContainer.chatFeatures.pin(message)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        _state.update { it.copy(error = pinFailureMessage(error)) }
    }
}
