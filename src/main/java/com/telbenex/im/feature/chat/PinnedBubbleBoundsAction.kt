/*
 * Stores each rectangle it receives into the shared bubble bounds state, replacing the previous
 * value.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

private class PinnedBubbleBoundsAction(private val bubbleBounds: MutableState<Rect?>) : (Rect) -> Unit {
    override fun invoke(it: Rect) { bubbleBounds.value = it }
}
