/*
 * Holds the global search screen state and re-filters friends and groups whenever the keyword
 * changes. Each keystroke stores the raw text at once, then refresh cancels the previous search
 * job, waits briefly, reads one snapshot from each repository and publishes the filtered lists.
 */
package com.telbenex.im.feature.global

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.ui.components.ContactPinyinSupport
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GlobalSearchViewModel : ViewModel() {

    private val _state = MutableStateFlow(GlobalSearchUiState())
    val state: StateFlow<GlobalSearchUiState> = _state

    /**
     * The current search; each refresh cancels and replaces it so a newer keyword supersedes an
     * older search.
     */
    private var searchJob: Job? = null

    init {
        // A blank keyword loads every friend and group at once, with no debounce.
        refresh(keyword = "", debounce = false)
    }

    fun onKeywordChange(value: String) {
        // The field keeps the untrimmed text, while the search uses the trimmed form, so "  li "
        // filters by "li".
        _state.update { it.copy(keyword = value) }
        refresh(keyword = value.trim(), debounce = true)
    }

    private fun refresh(keyword: String, debounce: Boolean) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (debounce) {
                // Typing again within these 120 ms cancels this job before any repository read.
                delay(120)
            }
            _state.update { it.copy(loading = true) }

            // first() takes one current snapshot rather than collecting, so later repository
            // changes show only after the next refresh.
            val friends = AppContainer.contactRepository.observeFriends().first().let { source ->
                if (keyword.isBlank()) {
                    source
                } else {
                    // The shown name falls back from a non-blank remark to nickname to username,
                    // and username is also matched so a remark does not hide it.
                    source.filter { user ->
                        val displayName = user.remark?.takeIf(String::isNotBlank)
                            ?: user.nickname.ifBlank { user.username }
                        ContactPinyinSupport.matches(displayName, keyword) ||
                            ContactPinyinSupport.matches(user.username, keyword)
                    }
                }
            }
            val groups = AppContainer.groupRepository.observeGroups().first().let { source ->
                if (keyword.isBlank()) {
                    source
                } else {
                    source.filter { group ->
                        ContactPinyinSupport.matches(group.name, keyword)
                    }
                }
            }

            // Both lists and loading=false are published in one update, so the screen never sees
            // one list refreshed without the other.
            _state.update { it.copy(friends = friends, groups = groups, loading = false) }
        }
    }
}
