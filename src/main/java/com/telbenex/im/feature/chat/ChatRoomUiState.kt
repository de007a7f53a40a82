/*
 * Chat room screen state as one immutable value; its defaults mean no edit, reply, upload,
 * recording, error or mention panel.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

private const val BLANK = ""

/**
 * As a data class, changes go through copy, which keeps the fields not named.
 */
data class ChatRoomUiState(
    val input: String = BLANK,
    val editing: Message? = null,
    val savingEdit: Boolean = false,
    val editConflict: Boolean = false,
    val editLatest: String? = null,
    val uploading: Boolean = false,
    val recording: Boolean = false,
    val error: String? = null,
    val replyTo: Message? = null,
    val mentionTargets: List<MentionTarget> = emptyList(),
    val showMentionPanel: Boolean = false,
    val mentionQuery: String = BLANK,
    val burnSeconds: Int = 0,
)
