package com.telbenex.im.core.share

/**
 * A share from another app as IncomingShareStore keeps it: importing, failed, or ready with its
 * text and copied attachments, and the conversation chosen for it.
 */
data class IncomingShare(
    val id: String,
    val text: String = "",
    val attachments: List<SharedAttachment> = emptyList(),
    val isImporting: Boolean = false,
    val importError: String? = null,
    val selectedForUid: Long = 0L,
    val selectedConversationId: Long? = null,
)
