/*
 * Holds one web download request: address, file name, MIME type, user agent, referer and size.
 */
package com.telbenex.im.feature.browser

data class BrowserDownload(
    val url: String,
    val fileName: String,
    val mimeType: String?,
    val userAgent: String?,
    val referer: String?,
    val size: Long,
)
