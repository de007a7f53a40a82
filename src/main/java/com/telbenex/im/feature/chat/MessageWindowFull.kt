/*
 * True when the window's limit is at least size: limit 50 with size 50 gives true, and with size
 * 51 gives false.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.data.repository.ChatRepository

internal fun messageWindowFull(
    window: ChatRepository.MessageWindow,
    size: Int,
): Boolean = window.limit >= size
