/*
 * Holds one mention candidate; username and remark default to empty strings.
 */
package com.telbenex.im.feature.chat

internal data class MentionChoice(
    val uid: Long,
    val name: String,
    val avatar: String?,
    val role: Int,
    val username: String = "",
    val remark: String = "",
)
