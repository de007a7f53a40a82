/*
 * Suspends while listState animates to messages.lastIndex, the last entry of the list given at
 * construction.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import com.telbenex.im.domain.model.Message
import kotlinx.coroutines.CoroutineScope

internal class ScrollToLatestMessage(
    private val listState: LazyListState,
    private val messages: List<Message>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(messages.lastIndex)
    }
}
