/*
 * Renders the empty-list placeholder as a lazy list item; scope is unused.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MomentsEmptyStateItemContent(
    private val mode: MomentsPageMode,
    private val onPublish: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Publish is offered only in Feed and Mine modes; other modes show the placeholder alone.
        MomentsEmptyState(
            showPublishAction = mode == MomentsPageMode.Feed || mode == MomentsPageMode.Mine,
            onPublish = onPublish
        )
    }
}
