/*
 * Renders the white label for the save-video button inside a row, and switches its text while a
 * save is running.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class SaveVideoLabel(
    private val saving: MutableState<Boolean>,
    private val downloadProgress: MutableState<Float?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (saving.value) {
                // A progress of 0.375 shows 37%, because toInt truncates. A null progress shows
                // the plain saving text.
                downloadProgress.value?.let { "正在保存 ${(it * 100).toInt()}%" } ?: "正在保存…"
            } else {
                "保存视频"
            },
            color = Color.White,
        )
    }
}
