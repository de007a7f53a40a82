/*
 * Holds a group's id, name, owner, optional avatar and notice, and member count.
 */
package com.telbenex.im.domain.model

data class Group(
    val groupId: Long,
    val name: String,
    val avatar: String?,
    val ownerId: Long,
    val notice: String?,
    val memberCount: Int
)
