/*
 * Composes the browser page as a column with a loading bar at the top and a full-size box below
 * it, where a WebView sits under an optional error overlay. Compose state holders that the caller
 * passes in carry all shared state, and this code hands the same holders to the WebView's clients.
 * The AndroidView factory builds the WebView once, stores it on the activity, configures it, and
 * then either restores the activity's saved state or loads the initial URL. If WebView
 * construction throws, the factory returns an empty FrameLayout, sets unavailable and sets an
 * error message, so the overlay appears.
 */
package com.telbenex.im.feature.browser

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

internal class BrowserScreenBody(
    private val progress: MutableIntState,
    private val error: MutableState<String?>,
    private val activity: BrowserActivity,
    private val downloadFile: (String, String?, String?, String?, Long, String?) -> Unit,
    private val initialUrl: String,
    private val unavailable: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val currentUrl: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        padding: PaddingValues,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The bar shows only while progress is below 100 and no error is set: progress 40 with
            // a null error shows it, and progress 40 with an error hides it.
            if (progress.intValue < 100 && error.value == null) {
                LinearProgressIndicator(
                    progress = remember<() -> Float> { { progress.intValue / 100f } },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Reading the error once keeps the overlay check and the text passed to
            // BrowserErrorContent in agreement.
            val errorText = error.value
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                AndroidView(
                    factory = remember(activity, downloadFile, initialUrl) {
                        { ctx: Context ->
                            runCatching { WebView(ctx) }.getOrNull()?.also { wv ->
                                activity.webView = wv
                                // JavaScript and DOM storage are on, file and content access are
                                // off, and HTTP content on HTTPS pages is blocked.
                                wv.settings.apply {
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    allowFileAccess = false
                                    allowContentAccess = false
                                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                    // With multiple windows supported, requests from script to
                                    // open new windows go to the chrome client rather than loading
                                    // in place.
                                    setSupportMultipleWindows(true)
                                    javaScriptCanOpenWindowsAutomatically = true
                                }
                                // This refuses third-party cookies for this WebView only.
                                CookieManager.getInstance().setAcceptThirdPartyCookies(
                                    wv,
                                    false,
                                )
                                // Both clients get the same holders that drive the bar, the title
                                // and the overlay here.
                                wv.webChromeClient = BrowserWebChromeClient(
                                    activity = activity,
                                    progress = progress,
                                    title = title,
                                )
                                wv.webViewClient = BrowserWebViewClient(
                                    activity = activity,
                                    currentUrl = currentUrl,
                                    title = title,
                                    progress = progress,
                                    error = error,
                                )
                                // This forwards the listener's URL, user agent, content
                                // disposition, MIME type and length, along with the URL of the
                                // page showing at that moment.
                                wv.setDownloadListener { u, ua, cd, mime, len ->
                                    downloadFile(u, ua, cd, mime, len, wv.url)
                                }
                                // Load the initial URL when there is no saved state or it could not be restored.
                                activity.savedWebState?.let { state ->
                                    wv.restoreState(state)
                                } ?: run {
                                    wv.loadUrl(initialUrl)
                                }
                            } ?: run {
                                // The flag and the message are set together so that the overlay
                                // shows, and the FrameLayout still gives AndroidView a view to
                                // host.
                                unavailable.value = true
                                error.value = "系统网页组件不可用，请使用外部浏览器打开"
                                FrameLayout(ctx)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )

                // The overlay covers the WebView rather than replacing it, so the WebView stays in
                // composition underneath while the error is set.
                if (errorText != null) {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        BrowserErrorContent(errorText, activity, unavailable, error, currentUrl)
                    }
                }
            }
        }
    }
}
