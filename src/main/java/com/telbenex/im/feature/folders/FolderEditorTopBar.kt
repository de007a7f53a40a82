/*
 * Builds the folder editor's top bar. A null folder gives the new-folder title, and any other
 * folder gives the edit title. The save button goes in the actions slot.
 */
package com.telbenex.im.feature.folders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telbenex.im.domain.model.ChatFolder
import com.telbenex.im.ui.components.TelbenexBackTopBar

@Composable
internal fun FolderEditorTopBar(
    folder: ChatFolder?,
    busy: Boolean,
    dismiss: () -> Unit,
    save: (String, List<Long>) -> Unit,
    name: MutableState<String>,
    selected: MutableState<Set<Long>>,
    count: Int,
) {
    val title = if (folder == null) "新建文件夹" else "编辑文件夹"
    // Back presses do nothing while busy. The lambda is remembered again whenever busy or dismiss
    // changes.
    val onBack = remember(busy, dismiss) { { if (!busy) dismiss() } }
    TelbenexBackTopBar(
        title = title,
        onBack = onBack,
        actions = {
            FolderEditorSaveButton(save, name, selected, busy, count)
        },
    )
}
