/*
 * Gives the save button its text, which switches to an in-progress label while busy.
 */
package com.telbenex.im.feature.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.FolderEditorSaveLabel(busy: Boolean) =
    Text(if (busy) "保存中…" else "保存")
