package com.telbenex.im.feature.browser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.net.URI

private const val EXTRA_URL = "browser_url"
private const val STATE_WEB = "browser_web_state"

fun browserUrlOrNull(value: String): String? {
    val normalized = value.trim()
    val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
    return normalized.takeIf {
        uri.scheme?.lowercase() in setOf("https", "http") &&
            !uri.host.isNullOrBlank() && uri.rawUserInfo == null
    }
}

fun openInAppBrowser(context: Context, url: String) {
    val target = browserUrlOrNull(url)
    if (target == null) {
        Toast.makeText(context, "无法打开该链接", Toast.LENGTH_SHORT).show()
        return
    }
    // startActivity can throw, for example when no activity resolves, so failure shows a toast
    // instead of crashing.
    val launched = runCatching {
        context.startActivity(Intent(context, BrowserActivity::class.java).putExtra(EXTRA_URL, target))
    }.isSuccess
    if (!launched) Toast.makeText(context, "无法打开网页", Toast.LENGTH_SHORT).show()
}

/**
 * The in-app browser: one WebView for the http(s) page openInAppBrowser names. Any other address
 * closes it at once, so a crafted intent cannot load file: or javascript: content here.
 */
class BrowserActivity : ComponentActivity() {
    internal var webView: WebView? = null

    // The WebView's back/forward list from before a recreation; BrowserScreenBody restores it
    // instead of loading the first address again.
    internal var savedWebState: Bundle? = null

    // The page's pending <input type=file>; answered once, with the picked files or null.
    internal var fileCallback: ValueCallback<Array<Uri>>? = null

    internal val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        fileCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = browserUrlOrNull(intent.getStringExtra(EXTRA_URL).orEmpty())
        if (url == null) {
            Toast.makeText(this, "无法打开该链接", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        savedWebState = savedInstanceState?.getBundle(STATE_WEB)
        val content = BrowserContent(this, url)
        setContent { MaterialTheme { content() } }
    }

    /** The states here are shared by the top bar, the WebView clients and the error overlay. */
    @Composable
    internal fun BrowserScreen(url: String) {
        val title = remember { mutableStateOf("网页") }
        val currentUrl = remember { mutableStateOf(url) }
        val progress = remember { mutableIntStateOf(0) }
        val error = remember { mutableStateOf<String?>(null) }
        val unavailable = remember { mutableStateOf(false) }
        val menu = remember { mutableStateOf(false) }
        val downloadFile = rememberBrowserDownloadHandler(this)
        val topBar = remember {
            BrowserTopBarContent(title, currentUrl, this, menu, unavailable, error) { retryCurrentAddress(error, currentUrl) }
        }
        val body = remember(downloadFile) {
            BrowserScreenBody(progress, error, this, downloadFile, url, unavailable, title, currentUrl)
        }
        // Called, not handed over as the slot lambda: the class's composable invoke is its own member.
        Scaffold(topBar = { topBar() }) { padding -> body(padding) }
    }

    internal fun retryCurrentAddress(error: MutableState<String?>, currentUrl: MutableState<String>) {
        error.value = null
        webView?.loadUrl(currentUrl.value)
    }

    internal fun openExternal(url: String) {
        val target = browserUrlOrNull(url)
        val opened = target != null && runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).addCategory(Intent.CATEGORY_BROWSABLE))
        }.isSuccess
        if (!opened) Toast.makeText(this, "没有可打开此链接的浏览器", Toast.LENGTH_SHORT).show()
    }

    /**
     * Pages that use <dialog> get show/showModal/close where the system WebView lacks them; the
     * script runs per page because each load starts a new JavaScript context.
     */
    internal fun installDialogCompatibility(view: WebView) {
        view.evaluateJavascript(DIALOG_COMPAT_SCRIPT, null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.let { wv -> outState.putBundle(STATE_WEB, Bundle().also { wv.saveState(it) }) }
    }

    override fun onDestroy() {
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}

private const val DIALOG_COMPAT_SCRIPT = """(function () {
  if (window.HTMLDialogElement) return;
  var open = function () { this.setAttribute('open', ''); };
  document.querySelectorAll('dialog').forEach(function (d) {
    d.show = d.showModal = open;
    d.close = function () { this.removeAttribute('open'); };
  });
})();"""
