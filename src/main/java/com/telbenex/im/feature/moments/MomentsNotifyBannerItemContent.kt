package com.telbenex.im.feature.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content for the notify banner; the click is forwarded unchanged.
 */
private class MomentsNotifyBannerItemContent(
    private val onNotifyBannerClick: () -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        MomentsNotifyBanner(onClick = onNotifyBannerClick)
    }
}
