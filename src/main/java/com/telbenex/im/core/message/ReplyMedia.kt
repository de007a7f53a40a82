/*
 * Holds a reply's media snapshot; blank strings and zero mean absent.
 */
package com.telbenex.im.core.message

internal data class ReplyMedia(
    val previewUrl: String = "",
    val duration: Long = 0L,
    val name: String = "",
    val size: Long = 0L,
)
