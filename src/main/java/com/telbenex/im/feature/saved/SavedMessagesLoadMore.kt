/*
 * Shows a load-more button only while the browser state has a next value, and calls the view
 * model's more on tap.
 */
package com.telbenex.im.feature.saved

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** 保存消息更多加载。 */
internal class SavedMessagesLoadMore(
    private val model: SavedMessagesViewModel,
    private val state: State<SavedBrowserState>,
) {
    @Composable
    fun Content(): Unit {
        // Reading state.value during composition makes the button appear or disappear as the state
        // changes.
        if (state.value.next != null) {
            // Keyed on model, so the bound reference stays stable across recompositions.
            val onClick = remember(model) { model::more }
            // Disabled while loading, so taps during a load do not call more.
            TextButton(onClick = onClick, enabled = !state.value.loading) { Text("更多") }
        }
    }
}
