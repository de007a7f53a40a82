/*
 * Drives a saved-messages browser in which the keyword, category and source filters live in one
 * state flow, and each filter change calls reload, which clears the results and launches fetch.
 * fetch reads a snapshot of the filters and loads either the list of saved sources or a page of
 * messages, and more appends later pages using the cursor stored in next. A generation counter
 * lets only the latest load write results or errors. A collector started in init keeps the loaded
 * items in step with the message store, and openSource resolves an origin to a conversation while
 * blocking overlapping opens.
 */
package com.telbenex.im.feature.saved

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ChatFeaturesRepository
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.SavedOrigin
import com.telbenex.im.domain.model.SavedSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SavedMessagesViewModel : ViewModel() {
    private val repository: ChatFeaturesRepository = AppContainer.chatFeatures
    val state = MutableStateFlow(SavedBrowserState())
    private val _openingSource = MutableStateFlow(false)
    val openingSource: StateFlow<Boolean> = _openingSource.asStateFlow()
    private var loadJob: Job? = null
    // Bumped on every reload so results of superseded loads are dropped.
    private var generation = 0

    init {
        reload()
        viewModelScope.launch {
            // Replaces loaded items with their latest versions and drops the ones that no longer exist.
            AppContainer.chatRepository
                .observeMessages(AppContainer.sessionManager.uid * 100000001L)
                .collect { messages ->
                    val visible = messages.associateBy { it.key }
                    // Loaded items missing from the emission are dropped and the rest are replaced
                    // by the emitted object with the same key, in the loaded order; messages not
                    // already loaded are never added here.
                    state.update { it.copy(items = it.items.mapNotNull { message -> visible[message.key] }) }
                }
        }
    }

    fun openSource(origin: SavedOrigin, opened: (Conversation, String?) -> Unit) {
        // A second call while one is resolving is ignored, and finally clears the flag so a failed
        // resolve does not block later opens.
        if (_openingSource.value) return
        _openingSource.value = true
        viewModelScope.launch {
            try {
                val conversation = repository.resolveSavedSource(origin)
                opened(conversation.first, conversation.second)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state.update { it.copy(error = e.message ?: "原聊天暂时无法打开") }
            } finally {
                _openingSource.value = false
            }
        }
    }

    fun query(value: String) {
        // Each call cancels the previous delayed job, so rapid typing leads to one fetch about 250
        // ms after the last keystroke.
        state.update { it.copy(keyword = value.take(200)) }
        reload(250)
    }

    fun category(value: String) {
        // Switching to the sources list clears the selected source, while other categories keep
        // it.
        state.update {
            it.copy(
                category = value,
                source = if (value == "sources") null else it.source,
            )
        }
        reload()
    }

    fun source(value: SavedSource?) {
        // Picking a source, or null to clear it, resets the category to all, so the message page
        // is shown filtered by that source.
        state.update { it.copy(source = value, category = "all") }
        reload()
    }

    fun reload(wait: Long = 0) {
        // Because the counter changes before the new fetch, any older fetch that returns later
        // fails its generation check.
        generation++
        loadJob?.cancel()
        state.update { it.copy(items = emptyList(), sources = emptyList(), next = null, loading = true, error = null) }
        loadJob = viewModelScope.launch {
            delay(wait)
            fetch(append = false)
        }
    }

    fun more() {
        // Ignored while any load runs or once the last page returned no cursor.
        if (state.value.loading || state.value.next == null) return
        state.update { it.copy(loading = true, error = null) }
        loadJob = viewModelScope.launch { fetch(append = true) }
    }

    private suspend fun fetch(append: Boolean) {
        val snapshot = state.value
        val requestId = generation
        try {
            if (snapshot.category == "sources") {
                val sources = repository.savedSources(snapshot.keyword)
                // A newer reload owns the state now, so this result is discarded.
                if (requestId != generation) return
                state.update { it.copy(sources = sources, loading = false) }
            } else {
                // The cursor is sent only when appending, so a fresh load always starts from the
                // first page.
                val page = repository.savedPage(
                    snapshot.keyword,
                    snapshot.category,
                    snapshot.source?.convId,
                    if (append) snapshot.next else null,
                )
                if (requestId != generation) return
                state.update {
                    val items = if (append) it.items + page.messages else page.messages
                    // distinctBy keeps the first occurrence, so a message repeated on a later page
                    // stays where it first appeared.
                    it.copy(items = items.distinctBy { message -> message.key }, next = page.nextBeforeId, loading = false)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the current generation clears loading, so a stale failure cannot end the newer
            // load's spinner.
            if (requestId == generation) state.update { it.copy(loading = false, error = "收藏加载失败，请重试") }
        }
    }
}
