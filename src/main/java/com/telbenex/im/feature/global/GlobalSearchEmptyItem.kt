/*
 * Shows an empty-state placeholder as a lazy list row, filling the width and at least 180 dp tall.
 */
package com.telbenex.im.feature.global

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.ui.components.EmptyState

internal class GlobalSearchEmptyItem(
    private val keyword: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A keyword that is empty or only whitespace selects the first of the two fixed titles;
        // any other keyword selects the second.
        EmptyState(
            title = if (keyword.isBlank()) "暂无联系人或群聊" else "没有找到相关联系人或群聊",
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 180.dp),
        )
    }
}
