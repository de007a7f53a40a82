/*
 * Turns web-page download requests into system DownloadManager jobs after the user confirms them.
 * rememberBrowserDownloadHandler returns a callback that checks the URL, builds a BrowserDownload
 * with a sanitized name and puts it in pending state, which shows a confirmation dialog.
 * Confirming either requests WRITE_EXTERNAL_STORAGE on API 28 and below, or calls
 * startBrowserDownload, which enqueues through enqueueBrowserDownload. Errors from any step go
 * into the shared failure state, which shows a second dialog. showBrowserDownloads opens the
 * system download list.
 */
package com.telbenex.im.feature.browser

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.format.Formatter
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import com.telbenex.im.ui.components.TelbenexAlertDialog
import java.util.UUID

/**
 * Control characters, slashes, backslashes, the characters : * ? " < > |, and bidi embedding,
 * override and isolate marks become underscores, then whitespace and dots are trimmed from both
 * ends and the result is capped at 140 chars. For example, "../a:b.pdf" becomes ".._a_b.pdf" and
 * then "_a_b.pdf". A blank result falls back to "download".
 */
internal fun safeDownloadFileName(name: String): String =
    name
        .replace(Regex("[\\p{Cntrl}\\\\/:*?\"<>|\\u202A-\\u202E\\u2066-\\u2069]"), "_")
        .trim()
        .trim('.')
        .take(140)
        .ifBlank { "download" }

internal fun enqueueBrowserDownload(context: Context, download: BrowserDownload): Long {
    // Throws when browserUrlOrNull returns null; startBrowserDownload catches this and shows the
    // failure dialog.
    val downloadUrl = requireNotNull(browserUrlOrNull(download.url))
    // For example, "report.pdf" is stored as "report-" plus 8 random chars plus ".pdf". A name
    // with no dot gets only the suffix and no extension.
    val safeName = safeDownloadFileName(download.fileName)
    // A short random suffix keeps repeated downloads of the same file from colliding.
    val storedName = safeName.substringBeforeLast('.', safeName) +
        "-" +
        UUID.randomUUID().toString().take(8) +
        safeName.substringAfterLast('.', missingDelimiterValue = "").takeIf(String::isNotBlank)?.let { ".$it" }
            .orEmpty()
    // The notification title shows the clean name without the random suffix, while the file is
    // written to public Downloads under storedName.
    val request = DownloadManager.Request(Uri.parse(downloadUrl))
        .setTitle(safeName)
        .setDescription("网页文件下载")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, storedName)
    // A null or blank MIME type is not set on the request.
    download.mimeType?.takeIf(String::isNotBlank)?.let(request::setMimeType)
    request.addBrowserDownloadHeader("User-Agent", download.userAgent)
    // Forwards the WebView cookies for the download URL, so downloads that need a logged-in
    // session still work. A null result is dropped by addBrowserDownloadHeader.
    request.addBrowserDownloadHeader("Cookie", CookieManager.getInstance().getCookie(downloadUrl))
    // Same-origin referers are sent without fragment; cross-origin HTTPS ones are reduced to the origin.
    download.referer
        ?.let(::browserUrlOrNull)
        ?.let { referer ->
            val refererUri = Uri.parse(referer)
            val downloadUri = Uri.parse(downloadUrl)
            val sameOrigin = refererUri.scheme.equals(downloadUri.scheme, ignoreCase = true) &&
                refererUri.authority.equals(downloadUri.authority, ignoreCase = true)
            // Any other pairing sends no Referer at all, such as an http page downloading from an
            // https URL.
            when {
                sameOrigin -> request.addBrowserDownloadHeader(
                    "Referer",
                    refererUri.buildUpon().fragment(null).build().toString(),
                )
                refererUri.scheme == "https" && downloadUri.scheme == "https" ->
                    request.addBrowserDownloadHeader("Referer", "https://${refererUri.authority}/")
            }
        }
    // A missing DownloadManager service becomes an exception here. The returned value is the id of
    // the enqueued download.
    return requireNotNull(context.getSystemService(DownloadManager::class.java))
        .enqueue(request)
}

private fun DownloadManager.Request.addBrowserDownloadHeader(
    name: String,
    value: String?,
) {
    // Null, blank, CR or LF values are skipped, so a value can never add extra header lines.
    value
        ?.takeIf { it.isNotBlank() && '\r' !in it && '\n' !in it }
        ?.let { addRequestHeader(name, it) }
}

@Composable
internal fun rememberBrowserDownloadHandler(
    context: Context,
): (url: String, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long, referer: String?) -> Unit {
    // Holds the download waiting for the user to confirm; while it is non-null, the confirmation
    // dialog is shown.
    val pending = remember { mutableStateOf<BrowserDownload?>(null) }
    // Keeps the confirmed download across the permission request, so the result callback can start
    // it.
    val waitingForPermission = remember { mutableStateOf<BrowserDownload?>(null) }
    // A non-null message shows the failure dialog; dismissing it resets the value to null.
    val failure = remember { mutableStateOf<String?>(null) }
    // Only API 28 and below need the storage permission to write into public Downloads.
    val needsLegacyPermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val download = waitingForPermission.value
        // Cleared before branching, because the returned callback ignores new requests while this
        // is set.
        waitingForPermission.value = null
        if (granted && download != null) {
            context.startBrowserDownload(failure, download)
        } else {
            failure.value = "保存文件需要存储权限，可在应用设置中开启后重试"
        }
    }

    // The size line appears only when contentLength is positive, so an unknown length shows no
    // size.
    pending.value?.let { download ->
        TelbenexAlertDialog(
            onDismissRequest = { pending.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pending.value = null
                        if (needsLegacyPermission && ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Set before launch because the result lambda reads it to know what to
                            // download.
                            waitingForPermission.value = download
                            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else {
                            context.startBrowserDownload(failure, download)
                        }
                    },
                ) { Text("下载") }
            },
            dismissButton = {
                TextButton(onClick = { pending.value = null }) { Text("取消") }
            },
            title = { Text("下载此文件？") },
            text = {
                val size = if (download.size > 0) {
                    "\n大小：${Formatter.formatFileSize(context, download.size)}"
                } else {
                    ""
                }
                Text(
                    "${download.fileName}$size\n来源：${Uri.parse(download.url).host}\n保存到系统 Download 文件夹",
                )
            },
        )
    }

    failure.value?.let { message ->
        TelbenexAlertDialog(
            onDismissRequest = { failure.value = null },
            confirmButton = { TextButton(onClick = { failure.value = null }) { Text("知道了") } },
            title = { Text("下载失败") },
            text = { Text(message) },
        )
    }

    // remember keeps a single lambda across recompositions. It reads the state holders, so it
    // always sees their current values.
    return remember {
        { url, userAgent, contentDisposition, mimeType, contentLength, referer ->
            if (browserUrlOrNull(url) == null) {
                // URLs rejected by browserUrlOrNull go straight to the failure dialog.
                failure.value = "此网页使用特殊下载方式，暂不支持直接保存，请使用外部浏览器打开原网页后下载"
            } else if (pending.value == null && waitingForPermission.value == null) {
                // Derives a name from Content-Disposition, the URL and the MIME type.
                // enqueueBrowserDownload sanitizes it a second time.
                val guessedName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                pending.value = BrowserDownload(
                    url = url,
                    fileName = safeDownloadFileName(guessedName),
                    mimeType = mimeType,
                    userAgent = userAgent,
                    referer = referer,
                    size = contentLength,
                )
            }
        }
    }
}

private fun Context.startBrowserDownload(
    failure: MutableState<String?>,
    download: BrowserDownload,
) {
    // Any exception from enqueueing, including the requireNotNull checks, becomes the generic
    // failure message.
    runCatching {
        enqueueBrowserDownload(this, download)
    }.onSuccess {
        Toast.makeText(this, "已开始下载，可在通知栏或下载记录中查看", Toast.LENGTH_LONG).show()
    }.onFailure {
        failure.value = "无法开始下载，请检查存储空间及系统下载管理器是否可用"
    }
}

internal fun showBrowserDownloads(context: Context) {
    // If no activity handles the downloads view, startActivity throws, and a toast points the user
    // to the Download folder.
    runCatching {
        context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
    }.onFailure {
        Toast.makeText(context, "无法打开下载记录，请从系统文件管理器查看 Download 文件夹", Toast.LENGTH_LONG).show()
    }
}
