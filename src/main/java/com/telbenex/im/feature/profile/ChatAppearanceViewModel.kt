/*
 * Exposes the current user's chat appearance preset and the theme mode from the appearance
 * repository. Selections are written to the repository, and the chosen preset comes back through
 * observe.
 */
package com.telbenex.im.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.ChatAppearancePreset

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class ChatAppearanceViewModel : ViewModel() {
    private val ownerId: Long = AppContainer.sessionManager.uid
    private val repository = AppContainer.chatAppearanceRepository
    val themeMode = repository.themeMode
    /**
     * Seeded with current(ownerId) so there is a value before observe emits; upstream stays
     * collected 5 seconds after the last subscriber leaves.
     */
    val selected: StateFlow<ChatAppearancePreset> = repository.observe(ownerId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), repository.current(ownerId))

    fun selectThemeMode(mode: String) = repository.selectThemeMode(mode)
    fun select(preset: ChatAppearancePreset) = repository.select(ownerId, preset)
}
