package com.telbenex.im.data.repository

/**
 * Fixed conversation id, private, so only this file can use it.
 */
private const val SYSTEM_NOTICE_CONVERSATION_ID = 999_999L
