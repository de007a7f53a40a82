/*
 * Tracks main-page navigation and load results as Compose state: current address, title, progress
 * and error text. The error screen and the chrome client share this state. A link loads in the
 * WebView only when `browserUrlOrNull` returns non-null for it; other links are blocked here. Each
 * page start resets title, progress and error. Each page finish sets progress to 100 and runs the
 * activity's dialog compatibility setup on the view.
 */
package com.telbenex.im.feature.browser

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BrowserWebViewClient(
    private val activity: BrowserActivity,
    private val currentUrl: MutableState<String>,
    private val title: MutableState<String>,
    private val progress: MutableIntState,
    private val error: MutableState<String?>,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val url = request.url.toString()
        if (browserUrlOrNull(url) != null) {
            // False lets the WebView load the link itself.
            return false
        }
        // Blocked links in sub-frames are dropped silently; only a main-frame navigation shows the
        // hint.
        if (request.isForMainFrame) {
            Toast.makeText(activity, "此链接需要其他应用，请通过外部浏览器访问", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // The address is updated only for URLs that `browserUrlOrNull` accepts. Clearing `error`
        // here hides any earlier error as soon as a new load starts.
        browserUrlOrNull(url.orEmpty())?.let { currentUrl.value = it }
        title.value = "网页"
        progress.intValue = 0
        error.value = null
    }

    override fun onPageFinished(view: WebView, url: String?) {
        browserUrlOrNull(url.orEmpty())?.let { currentUrl.value = it }
        // This runs after every finished page, since each new document needs it again.
        activity.installDialogCompatibility(view)
        progress.intValue = 100
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        failure: WebResourceError,
    ) {
        // Failed sub-resources such as images are ignored; only a main-document failure shows the
        // error screen.
        if (request.isForMainFrame) {
            error.value = "网页加载失败，请检查网络后重试"
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        if (request.isForMainFrame) {
            // The status code is shown in the message; for example, a 404 response gives
            // "网页暂时无法访问（404）".
            error.value = "网页暂时无法访问（${response.statusCode}）"
        }
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        failure: SslError,
    ) {
        // `cancel()` refuses the certificate, so loading stops. The error is set for any frame,
        // not only the main one.
        handler.cancel()
        error.value = "网页安全证书异常，已停止访问"
    }
}
