/*
 * Holds a required group name plus avatar, notice and member ids, each an optional string
 * defaulting to empty.
 */
package com.telbenex.im.core.network

data class GroupCreateRequest(
    val groupName: String,
    val avatar: String = "",
    val notice: String = "",
    val memberIds: String = ""
)
