/*
 * Stores top-bar and search icons as reusable composable lambda values, each delegating to its
 * same-named function.
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these values fill row-scoped action slots, even though the delegate
 * functions never use it.
 */
val BackTopBarNoActions: @Composable RowScope.() -> Unit =
    @Composable {
        // Kotlin resolves this call to the same-named function rather than the property, so it
        // does not recurse.
        BackTopBarNoActions()
    }

val TopBarNoActions: @Composable RowScope.() -> Unit =
    @Composable {
        TopBarNoActions()
    }

val TopBarBackIcon: @Composable () -> Unit =
    @Composable {
        TopBarBackIcon()
    }

val ChatTopBarBackIcon: @Composable () -> Unit =
    @Composable {
        ChatTopBarBackIcon()
    }

val ChatTopBarMoreIcon: @Composable () -> Unit =
    @Composable {
        ChatTopBarMoreIcon()
    }

val SearchClearIcon: @Composable () -> Unit =
    @Composable {
        SearchClearIcon()
    }
