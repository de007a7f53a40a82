/*
 * Describes a file before upload by request id, name, byte size and type.
 */
package com.telbenex.im.core.network

data class OssUploadInitRequest(
    val requestId: String,
    val filename: String,
    val size: Long,
    val type: String
)
