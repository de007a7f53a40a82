/*
 * Keeps one appearance preset per owner and a global theme mode in private SharedPreferences.
 * select writes a preset and bumps a revision counter, and observe re-reads that owner's preset on
 * every bump, emitting only when the value changes.
 */
package com.telbenex.im.data.repository

import android.content.Context
import com.telbenex.im.domain.model.ChatAppearancePreset
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class ChatAppearanceRepository(context: Context) {
    private val prefs = context.getSharedPreferences("chat_appearance", Context.MODE_PRIVATE)
    // Bumped on every preset change so observers re-read the stored preset.
    private val revision = MutableStateFlow(0L)
    val themeMode = MutableStateFlow(prefs.getString("theme_mode", "system") ?: "system")

    fun selectThemeMode(mode: String) {
        // Unknown modes are ignored, so storage and themeMode stay as they were.
        if (mode !in setOf("system", "light", "dark")) return
        prefs.edit().putString("theme_mode", mode).apply()
        themeMode.value = mode
    }

    fun current(ownerId: Long): ChatAppearancePreset {
        return ChatAppearancePreset.fromId(prefs.getString("preset:$ownerId", null))
    }

    /**
     * Emits the stored preset at once because the revision StateFlow replays its value;
     * distinctUntilChanged drops re-reads caused by other owners' changes.
     */
    fun observe(ownerId: Long): Flow<ChatAppearancePreset> =
        revision.map { current(ownerId) }.distinctUntilChanged()

    fun select(ownerId: Long, preset: ChatAppearancePreset) {
        // Non-positive owners and re-selecting the stored preset return early, so revision changes
        // only on real writes.
        if (ownerId <= 0L || prefs.getString("preset:$ownerId", null) == preset.id) return
        prefs.edit().putString("preset:$ownerId", preset.id).apply()
        revision.update { it + 1 }
    }
}
