/*
 * Identifies a group by id; name, avatar and notice are nullable and default to null.
 */
package com.telbenex.im.core.network

data class GroupUpdateRequest(
    val groupId: Long,
    val name: String? = null,
    val avatar: String? = null,
    val notice: String? = null
)
