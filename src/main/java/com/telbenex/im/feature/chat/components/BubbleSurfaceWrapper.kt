/*
 * Calls `wrapped` directly and adds no layout, modifier or state.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.runtime.Composable

@Composable
internal fun BubbleSurfaceWrapper(
    wrapped: @Composable () -> Unit,
) {
    wrapped()
}
