/*
 * Draws the folder editor's bottom delete row: a thin divider above a full-width, error-coloured
 * text button. Pressing the button only sets the shared confirmDelete flag to true; the code that
 * observes that flag decides what happens next.
 */
package com.telbenex.im.feature.folders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FolderEditorDeleteSection(
    busy: Boolean,
    confirmDelete: MutableState<Boolean>,
) =
    Column(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
        // The click lambda is remembered per confirmDelete instance, so recomposition reuses it.
        // The button is disabled while busy, so no confirmation can be raised during an operation.
        TextButton(
            onClick = remember(confirmDelete) {
                {
                    confirmDelete.value = true
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !busy,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { DeleteButtonLabel(busy) }
    }
