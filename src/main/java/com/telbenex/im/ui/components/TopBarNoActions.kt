/*
 * Emits no UI, so any slot it fills stays empty.
 */
package com.telbenex.im.ui.components

import androidx.compose.runtime.Composable

@Composable
fun TopBarNoActions(): Unit {
    // 空内容
}
