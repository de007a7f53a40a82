/*
 * Forwards every navigation a popup WebView attempts to its source WebView and then destroys the
 * popup, so the popup never loads a page itself.
 */
package com.telbenex.im.feature.browser

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class BrowserPopupClient(
    private val source: WebView,
    private val popup: WebView,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(child: WebView, request: WebResourceRequest): Boolean =
        open(request.url.toString())

    @Deprecated("Compatibility for older WebView providers")
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(child: WebView, url: String): Boolean = open(url)

    private fun open(url: String): Boolean {
        // A null conversion drops the URL, and returning true still cancels the popup's own load.
        val target = browserUrlOrNull(url) ?: return true
        // Posting runs the load and destroy after this callback has returned.
        source.post { source.loadUrl(target); popup.destroy() }
        return true
    }
}
