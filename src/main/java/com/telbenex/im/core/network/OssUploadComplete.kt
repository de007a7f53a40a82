/*
 * Reports whether an upload succeeded; url is nullable, so it may be absent.
 */
package com.telbenex.im.core.network

data class OssUploadComplete(
    val success: Boolean,
    val url: String?
)
