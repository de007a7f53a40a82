/*
 * Wraps the white back arrow in a composable lambda value that can be passed wherever a slot
 * parameter is expected.
 */
package com.telbenex.im.ui.components

import androidx.compose.runtime.Composable

// ════════════════════════════════════════════════════════════════════════
// AvatarChangeComponents — 头像更换组件
// ════════════════════════════════════════════════════════════════════════

val AvatarChangeComponentsLambda1: @Composable () -> Unit =
    @Composable {
        // This call runs the same-named function, because Kotlin prefers it over invoking this
        // property.
        AvatarChangeComponentsLambda1()
    }
