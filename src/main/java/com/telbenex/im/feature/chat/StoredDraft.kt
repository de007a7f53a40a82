package com.telbenex.im.feature.chat

/** 草稿内容：input + 回复草稿 + @ 目标。 */
internal data class StoredDraft(
    val input: String,
    val reply: DraftReply?,
    val mentions: List<MentionTarget>,
)
