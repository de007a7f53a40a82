/*
 * Renders a full-width search field bound to the shared keyword state; each edit writes the new
 * keyword and clears the action pin.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telbenex.im.ui.components.TelbenexSearchField

/**
 * Both states belong to the caller; this class only reads and writes them.
 */
internal class PinnedSearchFieldContent(
    private val keyword: MutableState<String>,
    private val actionPin: MutableState<Long?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TelbenexSearchField(
            value = keyword.value,
            onValueChange = { keyword.value = it; actionPin.value = null },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            placeholder = "搜索正文、文件名或发送者",
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        )
    }
}
