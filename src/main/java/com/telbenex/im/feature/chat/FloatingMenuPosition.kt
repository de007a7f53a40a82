/*
 * Computes top-left offsets that keep popup menus inside the window. floatingMenuPosition works
 * from a top value and a distance from the right edge. pinnedMenuPosition anchors the menu to a
 * message bubble.
 */
package com.telbenex.im.feature.chat

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize

internal fun floatingMenuPosition(
    window: IntSize,
    menu: IntSize,
    top: Int,
    right: Int,
    margin: Int
): IntOffset {
    // If the menu is larger than the window, the free space clamps to 0 and the menu sits at the
    // origin.
    val maxX = (window.width - menu.width).coerceAtLeast(0)
    val maxY = (window.height - menu.height).coerceAtLeast(0)
    return IntOffset(
        x = (maxX - right).coerceIn(margin.coerceIn(0, maxX / 2), maxX - margin.coerceIn(0, maxX / 2)),
        y = top.coerceIn(margin.coerceIn(0, maxY / 2), maxY - margin.coerceIn(0, maxY / 2))
    )
}

internal fun pinnedMenuPosition(
    window: IntSize,
    menu: IntSize,
    bubble: IntRect,
    margin: Int,
    gap: Int
): IntOffset {
    val maxX = (window.width - menu.width).coerceAtLeast(0)
    val maxY = (window.height - menu.height).coerceAtLeast(0)
    val horizontalMargin = margin.coerceIn(0, maxX / 2)
    val verticalMargin = margin.coerceIn(0, maxY / 2)
    val below = bubble.bottom + gap
    val above = bubble.top - gap - menu.height
    // Prefer below the bubble; go above only when below overflows and above fits or has more room
    val y = if (below <= maxY - verticalMargin || above < verticalMargin && window.height - bubble.bottom >= bubble.top) {
        below
    } else {
        above
    }
    val x = (bubble.left + bubble.width / 2 - menu.width / 2)
        .coerceIn(horizontalMargin, maxX - horizontalMargin)
    // The final clamp keeps the menu on screen even if it then overlaps the bubble.
    return IntOffset(x, y.coerceIn(verticalMargin, maxY - verticalMargin))
}
