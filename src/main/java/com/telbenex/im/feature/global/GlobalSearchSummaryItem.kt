/*
 * Shows a summary row in a lazy list, built from the search keyword and the number of results.
 */
package com.telbenex.im.feature.global

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GlobalSearchSummaryItem(
    private val keyword: String,
    private val resultCount: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GlobalSearchSummary(keyword, resultCount)
    }
}
