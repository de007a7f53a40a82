/*
 * Exposes the "取消" text as a RowScope composable lambda value for row-scoped slots.
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// ════════════════════════════════════════════════════════════════════════
// FriendPickerComponents — 好友选择组件
// ════════════════════════════════════════════════════════════════════════

val FriendPickerComponentsLambda1: @Composable RowScope.() -> Unit =
    @Composable {
        // The same-named function is called here, because Kotlin favors it over the property's
        // invoke.
        FriendPickerComponentsLambda1()
    }
