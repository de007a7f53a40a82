/*
 * Returned from a DisposableEffect so that leaving the composition calls activity.unwatch(owner),
 * which ends that owner's watch.
 */
package com.telbenex.im.feature.contacts

import androidx.compose.runtime.DisposableEffectResult
import com.telbenex.im.core.ws.ConversationActivity

internal class FriendListDisposable(
    private val activity: ConversationActivity,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        activity.unwatch(owner)
    }
}
