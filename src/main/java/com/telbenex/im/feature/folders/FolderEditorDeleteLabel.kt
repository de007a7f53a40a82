/*
 * Renders the delete button's label, showing an in-progress wording instead while busy is true.
 */
package com.telbenex.im.feature.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.DeleteButtonLabel(busy: Boolean) {
    Text(if (busy) "删除中…" else "删除")
}
