/*
 * Handles page-level browser events that need the activity. It opens popup windows, runs file
 * choosers through the activity's picker and `fileCallback`, and writes loading progress and the
 * page title into Compose state. A popup is a new WebView with JavaScript and DOM storage enabled,
 * no file or content access, and mixed content blocked. Its client, `BrowserPopupClient`, gets
 * both the opener and the popup. Only one file chooser callback is kept at a time. Any earlier one
 * is answered with null before it is replaced.
 */
package com.telbenex.im.feature.browser

import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BrowserWebChromeClient(
    private val activity: BrowserActivity,
    private val progress: MutableIntState,
    private val title: MutableState<String>,
) : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // Popups are only opened in response to a user gesture.
        if (!isUserGesture) {
            // Returning false refuses the window, so the page gets no popup.
            return false
        }
        val popupView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webViewClient = BrowserPopupClient(view, this)
        }
        // The popup can only be handed to the page through a `WebViewTransport` in
        // `resultMsg.obj`. If that is missing, the new view is destroyed because nothing would
        // ever attach it.
        val transport = resultMsg.obj as? WebView.WebViewTransport
        if (transport == null) {
            popupView.destroy()
            return false
        }
        transport.webView = popupView
        // Sending the message delivers the popup back to the WebView that asked for it.
        resultMsg.sendToTarget()
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        // This answers a previous, still-open chooser request as cancelled, so the WebView does
        // not wait on it forever.
        activity.fileCallback?.onReceiveValue(null)
        activity.fileCallback = filePathCallback
        runCatching {
            activity.filePicker.launch(fileChooserParams.createIntent())
        }.onFailure {
            // If the picker cannot start, the new callback is answered with null and cleared
            // straight away.
            activity.fileCallback?.onReceiveValue(null)
            activity.fileCallback = null
            Toast.makeText(activity, "无法选择文件", Toast.LENGTH_SHORT).show()
        }
        // True is returned even on failure, because the callback has already been answered here.
        return true
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progress.intValue = newProgress
    }

    override fun onReceivedTitle(view: WebView, pageTitle: String?) {
        // A null or blank title, such as "   ", falls back to "网页".
        title.value = pageTitle?.takeIf { it.isNotBlank() } ?: "网页"
    }
}
