package com.telbenex.im.domain.model

/**
 * folderMemberships tests conversations against conversationIds unless an override applies.
 */
data class ChatFolder(
    val id: String,
    val name: String,
    val version: Long,
    val conversationIds: List<Long>,
    val mode: FolderRuleMode = FolderRuleMode.Manual,
) {
    companion object {
        /** Longest folder name in code points, the limit saveFolder enforces. */
        const val MaxNameLength = 32
    }
}
