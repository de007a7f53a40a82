/*
 * Runs the message search for one conversation. Keyword and category changes update a single
 * StateFlow of UI state and start a search, which asks the repository for one page of messages
 * filtered by type and by local predicates. Each new search cancels the previous job and raises
 * requestVersion, and more() appends the next page under the current version. A result that
 * finishes after a newer search has started is dropped by comparing versions.
 */
package com.telbenex.im.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ChatRepository
import com.telbenex.im.domain.model.Message
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchChatRecordViewModel(private val convId: Long) : ViewModel() {
    private val repository = AppContainer.chatRepository
    private val _state = MutableStateFlow(SearchChatUiState())
    val state: StateFlow<SearchChatUiState> = _state.asStateFlow()
    /**
     * Raised by every search(). Running requests compare the value they captured against it before
     * writing. For example, a request that captured 3 is discarded once a later search has set it
     * to 4.
     */
    private var requestVersion = 0L
    private var searchJob: Job? = null

    init {
        search()
    }

    /**
     * Keystrokes take the debounced path. Each one cancels the prior job while it is still in its
     * delay, so only the last keystroke within 260 ms reaches the repository.
     */
    fun onKeywordChange(value: String) { _state.update { it.copy(keyword = value) }; search(debounce = true) }
    fun onCategoryChange(category: SearchChatCategory) { _state.update { it.copy(category = category) }; search() }

    fun search(debounce: Boolean = false) {
        val requestId = requestVersion + 1
        requestVersion = requestId
        searchJob?.cancel()
        // Clears results and the cursor first, so rows from the previous query never show while
        // the new one loads.
        _state.update { it.copy(loading = true, loadingMore = false, next = null, error = null, results = emptyList()) }
        searchJob = viewModelScope.launch {
            if (debounce) delay(260)
            performSearch(requestId, append = false)
        }
    }

    fun more() {
        val current = _state.value
        // Does nothing while any load is running or when the last page returned no next cursor.
        if (current.loading || current.loadingMore || current.next == null) return
        val version = requestVersion
        searchJob = viewModelScope.launch { performSearch(version, append = true) }
    }

    private suspend fun performSearch(version: Long, append: Boolean) {
        runCatching {
            val current = _state.value
            val keyword = current.keyword.trim()
            val category = current.category
            // With a blank keyword the Text category would match nothing. It skips the repository
            // and only shows the category's hint.
            if (keyword.isBlank() && category == SearchChatCategory.Text) {
                _state.update { it.copy(loading = false, results = emptyList(), emptyHint = category.emptyHint) }
                return@runCatching
            }
            if (append) _state.update { it.copy(loadingMore = true, error = null) }
            val page = repository.searchMessagePage(
                convId = convId,
                types = messageTypes(category),
                after = if (append) current.next else null,
                matches = { message -> matchesCategory(message, category) && matchesKeyword(message, keyword, category) }
            )
            // A newer search has started; drop this stale result.
            if (version != requestVersion) return@runCatching
            // Appended pages are merged with earlier rows and deduplicated by key, and the first
            // occurrence is kept.
            val merged = if (append) (current.results + page.messages).distinctBy { it.key } else page.messages
            _state.update { it.copy(loading = false, loadingMore = false, results = merged, next = page.next, error = null, emptyHint = emptyHintFor(category, keyword, merged)) }
        }.onFailure { error ->
            if (error is CancellationException || error !is Exception) throw error
            if (version == requestVersion) _state.update { it.copy(loading = false, loadingMore = false, error = "搜索失败，请重试", emptyHint = "搜索失败，请重试") }
        }
    }

    /**
     * A not-found message that names the category appears only when a non-blank keyword produced
     * no rows. Otherwise the category's own hint is used.
     */
    private fun emptyHintFor(category: SearchChatCategory, keyword: String, results: List<Message>): String = when {
        results.isNotEmpty() -> category.emptyHint
        keyword.isNotBlank() -> "未找到相关${category.label}记录"
        else -> category.emptyHint
    }

    class Factory(private val convId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchChatRecordViewModel(convId) as T
    }
}
