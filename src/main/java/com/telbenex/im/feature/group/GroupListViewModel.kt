/*
 * Exposes the group repository's list as state and turns failed refreshes into a one-off message.
 */
package com.telbenex.im.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class GroupListViewModel : ViewModel() {
    private val repository = AppContainer.groupRepository
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    /**
     * Starts as an empty list, so the screen shows its placeholder until the repository first
     * emits.
     */
    val groups = repository.observeGroups().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    init { refresh() }
    fun consumeMessage() { _message.value = null }
    /**
     * A false result raises an error carrying the user-facing text, which the first lambda writes
     * into the message.
     */
    fun refresh() { viewModelScope.launchGroupRequest({ _message.value = it }) { if (!repository.refreshGroups()) error("群列表刷新失败，请稍后重试") } }
}
