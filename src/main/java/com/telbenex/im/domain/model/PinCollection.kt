/*
 * Pinned messages with a manage flag and a revision number; the defaults give an empty,
 * unmanageable collection at revision 0.
 */
package com.telbenex.im.domain.model

data class PinCollection(
    val items: List<PinnedMessage> = emptyList(),
    val canManage: Boolean = false,
    val revision: Long = 0,
)
