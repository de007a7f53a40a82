/*
 * Holds an activity and a URL, and composes the activity's BrowserScreen for that URL.
 */
package com.telbenex.im.feature.browser

import androidx.compose.runtime.Composable

internal class BrowserContent(
    private val activity: BrowserActivity,
    private val url: String,
) {
    @Composable
    operator fun invoke() {
        activity.BrowserScreen(url)
    }
}
