/*
 * Starts a message's burn through the app-wide message mutations, passing seconds and burnOwner;
 * run suspends and returns the nullable Long result.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Message

internal class ChatRoomScreenBurnStarter(
    private val current: Message,
    private val seconds: Int,
    private val burnOwner: Long,
) {
    suspend fun run(): Long? = AppContainer.messageMutations.startBurn(current, seconds, burnOwner)
}
