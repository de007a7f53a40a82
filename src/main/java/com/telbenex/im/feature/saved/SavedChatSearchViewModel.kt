/*
 * Drives a saved-messages search screen: the public actions change one StateFlow of
 * SavedChatSearchState and start a fetch coroutine. Each reload bumps a generation counter and
 * cancels the previous job. Fetch compares the token it was given with that counter before
 * writing, so only the latest request updates the state. In the "sources" category fetch lists
 * sources; otherwise it loads message pages, and more() follows their before-id cursor. A
 * collector started in init keeps the shown messages in step with a live message stream.
 */
package com.telbenex.im.feature.saved

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.SavedPage
import com.telbenex.im.domain.model.SavedSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SavedChatSearchViewModel(
    private val page: suspend (String, String, Long?, Long?) -> SavedPage,
    private val sources: suspend (String) -> List<SavedSource>,
    updates: Flow<List<Message>>,
) : ViewModel() {
    constructor() : this(
        { keyword, category, convId, beforeId -> AppContainer.chatFeatures.savedPage(keyword, category, convId, beforeId) },
        { keyword -> AppContainer.chatFeatures.savedSources(keyword) },
        AppContainer.chatRepository.observeMessages(AppContainer.sessionManager.uid * 100000001L))

    private val _state = MutableStateFlow(SavedChatSearchState())
    val state: StateFlow<SavedChatSearchState> = _state.asStateFlow()
    private var job: Job? = null
    // Bumped on every new request so results of superseded requests are dropped.
    private var generation = 0

    init {
        viewModelScope.launch { updates.collect { live ->
            val byKey = live.associateBy(Message::key)
            // Each shown message is replaced by the live copy with the same key; shown messages
            // missing from the live list are removed.
            _state.update { it.copy(messages = it.messages.mapNotNull { saved -> byKey[saved.key] }) } } }
    }

    fun search() { generation++; job?.cancel(); _state.value = SavedChatSearchState(active = true, searching = true) }
    /**
     * The keyword is capped at 200 characters. The 250 ms wait works as a debounce, because each
     * keystroke cancels the previous job before its delay ends.
     */
    fun query(value: String) { _state.update { it.copy(keyword = value.take(200)) }; reload(250) }
    fun category(value: String) { _state.update { it.copy(active = true, searching = false, category = value, source = null) }; reload() }
    /**
     * Clearing the source returns to the source list; picking one searches all categories within
     * that conversation.
     */
    fun source(value: SavedSource?) { _state.update { it.copy(active = true, source = value, category = if (value == null) "sources" else "all") }; reload() }
    fun close() { generation++; job?.cancel(); _state.value = SavedChatSearchState() }

    fun reload(wait: Long = 0) {
        // For example, generation 3 becomes token 4, so a fetch still holding 3 discards its
        // result.
        val token = ++generation; job?.cancel()
        _state.update { it.copy(loading = true, error = null, messages = emptyList(), sources = emptyList(), next = null) }
        job = viewModelScope.launch { delay(wait); fetch(token, append = false) }
    }

    fun more() {
        val current = state.value
        if (current.loading || current.next == null) return
        // Reuses the current generation instead of bumping it, so a later reload still invalidates
        // this page load.
        val token = generation
        _state.update { it.copy(loading = true, error = null) }
        job = viewModelScope.launch { fetch(token, append = true) }
    }

    private suspend fun fetch(token: Int, append: Boolean) {
        val current = state.value
        try {
            if (current.category == "sources") {
                val loaded = sources(current.keyword)
                if (token == generation) _state.update { it.copy(sources = loaded, loading = false) }
            } else {
                // The cursor is passed only when appending; a fresh load passes null.
                val loaded = page(current.keyword, current.category, current.source?.convId, current.next.takeIf { append })
                if (token == generation) _state.update {
                    val merged = if (append) it.messages + loaded.messages else loaded.messages
                    // Overlapping pages are deduplicated by key, then ordered by ascending
                    // timestamp.
                    it.copy(messages = merged.distinctBy(Message::key).sortedBy(Message::timestamp), next = loaded.nextBeforeId, loading = false) }
            }
        } catch (error: CancellationException) {
            // Rethrown so a cancelled job never records an error or clears loading.
            throw error
        } catch (error: Exception) {
            if (token == generation) _state.update { it.copy(loading = false, error = "收藏加载失败，请重试") }
        }
    }
}
