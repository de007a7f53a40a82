/*
 * Renders the moments cover header as a lazy list item by forwarding its fields to
 * MomentsCoverSection. Tapping change only sets showCoverPicker to true; whatever observes that
 * state shows the picker.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MomentsCoverItemContent(
    private val coverUrl: String?,
    private val ownerName: String?,
    private val ownerAvatar: String?,
    private val canChangeCover: Boolean,
    private val mode: MomentsPageMode,
    private val onOpenMyMoments: () -> Unit,
    private val uiState: androidx.compose.runtime.State<com.telbenex.im.feature.moments.MomentsUiState>,
    private val showCoverPicker: androidx.compose.runtime.MutableState<Boolean>
) {
    // remember 避免每次重组创建新的 lambda 实例。
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading uiState.value here ties this item to updatingCover changes; isAllMode is true
        // only for Feed.
        MomentsCoverSection(
            coverUrl = coverUrl,
            ownerName = ownerName,
            ownerAvatar = ownerAvatar,
            updatingCover = uiState.value.updatingCover,
            canChange = canChangeCover,
            isAllMode = mode == MomentsPageMode.Feed,
            onChange = remember { { showCoverPicker.value = true } },
            onOpenMine = onOpenMyMoments
        )
    }
}
