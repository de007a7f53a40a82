package com.telbenex.im.core.network

/**
 * Body of conversation/read: the reader and the last sequence it has read up to.
 */
data class MarkReadReq(
    val uid: Long,
    val lastSeq: Long
)
