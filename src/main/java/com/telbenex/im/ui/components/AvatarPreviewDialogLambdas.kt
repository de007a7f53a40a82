/*
 * Exposes the white cancel icon as a composable lambda value for slot parameters.
 */
package com.telbenex.im.ui.components

import androidx.compose.runtime.Composable

// ════════════════════════════════════════════════════════════════════════
// AvatarPreviewDialog — 头像预览对话框
// ════════════════════════════════════════════════════════════════════════

val AvatarPreviewDialogLambda1: @Composable () -> Unit =
    @Composable {
        // This call runs the same-named function, which Kotlin picks over invoking this property.
        AvatarPreviewDialogLambda1()
    }
