package com.telbenex.im.domain.model

/**
 * How a folder picks its chats: a hand-picked list of conversations, or one shared filter. The
 * folders the server sends are hand-picked lists (conversationIds), so Manual is the default.
 */
enum class FolderRuleMode { Manual, Filter }
