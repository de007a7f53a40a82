package com.telbenex.im.feature.chat

import android.content.Context

import com.telbenex.im.feature.browser.openInAppBrowser

/**
 * Opens each received link string in the in-app browser using the captured context.
 */
private class PinnedOpenLinkAction(private val browserContext: Context) : (String) -> Unit {
    override fun invoke(it: String) = openInAppBrowser(browserContext, it)
}
