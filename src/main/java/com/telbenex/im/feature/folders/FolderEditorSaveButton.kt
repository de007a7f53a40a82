/*
 * Places the save action in a row. It hands save the trimmed name and the selected ids as a list.
 */
package com.telbenex.im.feature.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.FolderEditorSaveButton(
    save: (String, List<Long>) -> Unit,
    name: MutableState<String>,
    selected: MutableState<Set<Long>>,
    busy: Boolean,
    count: Int,
) {
    // The name and selection are read when the button is clicked rather than when the lambda is
    // remembered, so the latest state is sent.
    val onClick = remember(save, name, selected) { { save(name.value.trim(), selected.value.toList()) } }
    TextButton(
        onClick = onClick,
        enabled = !busy && count in 1..32 && selected.value.size <= 1000,
    ) { FolderEditorSaveLabel(busy) }
}
