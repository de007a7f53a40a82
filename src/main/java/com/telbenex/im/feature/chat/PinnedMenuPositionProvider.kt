/*
 * Positions a popup by passing the window size, the measured popup size and a reference rectangle
 * to pinnedMenuPosition, along with the configured margin and gap. The reference rectangle is the
 * bubble bounds from shared state when they are set, and the popup anchor bounds otherwise.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

/**
 * Places a per-pin menu next to the pin's bubble, falling back to the anchor bounds
 * when the bubble has not been measured.
 */
private class PinnedMenuPositionProvider(
    private val margin: Int,
    private val gap: Int,
    private val bubbleBounds: MutableState<Rect?>,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The state is read on each call, so bubble bounds set after the popup opens are used the
        // next time the position is calculated.
        val bubble = bubbleBounds.value
        return pinnedMenuPosition(
            window = windowSize,
            menu = popupContentSize,
            bubble = bubble?.let {
                // Float edges are rounded to the nearest pixel; for example, a left edge of 10.6
                // becomes 11 and one of 10.4 becomes 10.
                IntRect(
                    left = it.left.roundToInt(),
                    top = it.top.roundToInt(),
                    right = it.right.roundToInt(),
                    bottom = it.bottom.roundToInt(),
                )
            } ?: anchorBounds,
            margin = margin,
            gap = gap,
        )
    }
}
