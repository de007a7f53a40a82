/*
 * When the hosting effect leaves composition, this clears convId as the active conversation in the
 * notification helper.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import com.telbenex.im.core.notification.TelbenexNotificationHelper

internal class ClearActiveConversationOnDispose(
    private val convId: Long,
) : DisposableEffectResult {
    override fun dispose() {
        TelbenexNotificationHelper.clearActiveConversation(convId)
    }
}
