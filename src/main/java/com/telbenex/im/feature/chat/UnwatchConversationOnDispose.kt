/*
 * On dispose, stops watching the conversation. The lifecycle observer is removed before viewModel
 * is unwatched from activity, so no later lifecycle event reaches the observer after the unwatch.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telbenex.im.core.ws.ConversationActivity

internal class UnwatchConversationOnDispose(
    private val activityLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val activity: ConversationActivity,
    private val viewModel: ChatRoomViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        activityLifecycle.removeObserver(observer)
        activity.unwatch(viewModel)
    }
}
