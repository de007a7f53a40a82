/*
 * Turns each repository message window into its message list, emitting one list per window.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.data.repository.ChatRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun messageList(
    windows: Flow<ChatRepository.MessageWindow>,
) = windows.map { window -> window.messages }
