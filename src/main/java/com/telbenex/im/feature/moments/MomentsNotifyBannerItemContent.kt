/*
 * Renders the notification banner as a lazy list item and forwards taps to onNotifyBannerClick;
 * the item scope is unused.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MomentsNotifyBannerItemContent(
    private val onNotifyBannerClick: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MomentsNotifyBanner(onClick = onNotifyBannerClick)
    }
}
