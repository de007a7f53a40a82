/*
 * Keeps the pins of one conversation as a StateFlow and runs refresh, remove and open through a
 * single run helper that sets busy and error. pins is collected eagerly for the ViewModel's whole
 * life, starting from an empty PinCollection until the source emits. Construction triggers a
 * forced refresh, and the Factory supplies chatId and type.
 */
package com.telbenex.im.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.PinCollection
import com.telbenex.im.domain.model.PinnedMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The pins of one conversation (chatId + "PRIVATE"/"GROUP"), for the strip and the browser. */
class PinnedMessagesViewModel(
    private val chatId: Long,
    private val type: String,
) : ViewModel() {
    private val features = AppContainer.chatFeatures
    /**
     * Eagerly starts collecting at construction, so pins is current before any screen subscribes.
     */
    val pins: StateFlow<PinCollection> = features.pins(chatId, type)
        .stateIn(viewModelScope, SharingStarted.Eagerly, PinCollection())
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        refresh()
    }

    /**
     * Every refresh passes force = true.
     */
    fun refresh() = run { features.refreshPins(chatId, type, force = true) }

    fun remove(pinIds: List<Long>) = run { features.removePins(chatId, type, pinIds) }

    /** Loads the pinned message as it stands locally now, then hands it to located. */
    fun open(pin: PinnedMessage, located: suspend (Message) -> Unit) = run {
        // located runs inside run, so its own failure also becomes the error text and busy stays
        // true until it returns.
        located(features.pinDetail(chatId, type, pin.id))
    }

    // One action at a time; its failure becomes the browser's error text.
    private fun run(action: suspend () -> Unit) {
        // A call made while another action runs is dropped, not queued; example: remove during a
        // refresh does nothing.
        if (_busy.value) return
        _busy.value = true
        // Each new action clears the previous error.
        _error.value = null
        viewModelScope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Cancellation, such as the ViewModel being cleared, is rethrown rather than shown
                // as an error.
                throw cancelled
            } catch (error: Exception) {
                _error.value = error.message ?: "操作失败，请重试"
            } finally {
                // finally clears busy after success, failure or cancellation.
                _busy.value = false
            }
        }
    }

    /**
     * The cast is unchecked: create returns a PinnedMessagesViewModel whatever modelClass asks
     * for.
     */
    class Factory(private val chatId: Long, private val type: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PinnedMessagesViewModel(chatId, type) as T
    }
}
