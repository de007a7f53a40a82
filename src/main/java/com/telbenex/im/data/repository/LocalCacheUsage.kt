/*
 * Reports the cache sizes and the configured attachment limit, together with their sum.
 */
package com.telbenex.im.data.repository

data class LocalCacheUsage(
    val imageBytes: Long,
    val fileBytes: Long,
    val attachmentLimitMiB: Int
) {
    val totalBytes: Long
        get() = imageBytes + fileBytes
}
