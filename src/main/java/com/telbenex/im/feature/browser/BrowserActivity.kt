package com.telbenex.im.feature.browser

import android.content.Context
import android.content.Intent
import android.widget.Toast
import java.net.URI

private const val EXTRA_URL = "browser_url"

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
