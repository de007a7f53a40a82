/*
 * Renders the add-friend and create-group action section as a lazy list row, binding the current
 * keyword into the add-friend callback.
 */
package com.telbenex.im.feature.global

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class GlobalSearchActionItem(
    private val keyword: String,
    private val onAddFriend: (String) -> Unit,
    private val onCreateGroup: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered per callback and keyword, so recomposing with the same pair reuses one
        // lambda.
        val onAction = remember(onAddFriend, keyword) {
            { onAddFriend(keyword) }
        }
        GlobalSearchActionSection(
            keyword = keyword,
            onAddFriend = onAction,
            onCreateGroup = onCreateGroup,
        )
    }
}
