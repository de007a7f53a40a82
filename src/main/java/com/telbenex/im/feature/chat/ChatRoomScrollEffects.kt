/*
 * Keeps a chat's lazy message list positioned and reports whether it sits near the bottom.
 * rememberChatListScrollState derives a near-bottom flag and feeds each message list to a
 * ChatNewMessageCounter. ChatRoomScrollEffects runs several effects that share two per-chat flags:
 * an initial placement, either a restored reading position or the bottom, must finish first. Until
 * then, and while a scroll or jump request is pending, reading-position saving, viewport
 * following, tail auto-scroll and history paging stay off. The suspend helpers scroll to the
 * bottom, restore a saved offset once the item exists, and find a message index by paging history
 * a bounded number of times.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import com.telbenex.im.domain.model.Message
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first

@Composable
fun rememberChatListScrollState(
    chatId: Long,
    listState: LazyListState,
    messages: List<Message>,
    scrollToMsgId: String?,
    pendingJumpMsgId: String?,
    threshold: Int = 1,
    currentUserId: Long = 0L,
): ChatListScrollUiState {
    // derivedStateOf reads the layout on every frame but causes recomposition only when the
    // boolean result flips.
    val nearBottom by remember(listState, threshold) {
        derivedStateOf { listState.isNearBottom(threshold) }
    }

    // Both are keyed by chatId, so switching chats starts a fresh count and counter; the counter
    // is also rebuilt when the user id changes.
    val pendingCount = remember(chatId) { mutableIntStateOf(0) }
    val counter = remember(chatId, currentUserId) { ChatNewMessageCounter(currentUserId) }

    LaunchedEffect(chatId, messages, nearBottom, scrollToMsgId, pendingJumpMsgId) {
        // A pending scroll or jump request counts as being at the bottom for the counter's update.
        val atBottomOrJumping = nearBottom || !scrollToMsgId.isNullOrBlank() || !pendingJumpMsgId.isNullOrBlank()
        pendingCount.intValue = counter.update(messages, atBottomOrJumping)
    }

    return ChatListScrollUiState(nearBottom, pendingCount.intValue)
}

/**
 * A list with no items counts as at the bottom.
 */
internal fun LazyListState.isNearBottom(threshold: Int): Boolean {
    val layoutInfo = layoutInfo
    val totalItemsCount = layoutInfo.totalItemsCount
    if (totalItemsCount == 0) return true
    val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    // For example, with 20 items and threshold 1 the list is near the bottom once index 18 or
    // later is visible; with no visible items the index falls back to 0.
    return lastVisibleIndex >= totalItemsCount - 1 - threshold
}

@Composable
fun ChatRoomScrollEffects(
    chatId: Long,
    currentUserId: Long = 0L,
    scrollToMsgId: String?,
    pendingJumpMsgId: String?,
    messages: List<Message>,
    hasMoreHistory: Boolean,
    nearBottom: Boolean,
    listState: LazyListState,
    viewModel: ChatRoomViewModel,
    onScrollToMsgConsumed: () -> Unit,
    onJumpToMsgConsumed: () -> Unit,
    onJumpFailed: () -> Unit,
    onReachedBottom: () -> Unit = {},
    enabled: Boolean = true,
) {
    // Remembered per chatId, so opening another chat reruns the initial placement and resets the
    // auto-scroll key.
    val initialBottomScrollDoneForChatId = remember(chatId) { mutableStateOf(false) }
    val lastAutoScrollMessageKey = remember(chatId) { mutableStateOf<String?>(null) }

    // Viewport following starts only after initial placement and while no scroll or jump request
    // is pending.
    ChatViewportBottomEffect(
        listState = listState,
        enabled = enabled &&
            initialBottomScrollDoneForChatId.value &&
            scrollToMsgId.isNullOrBlank() &&
            pendingJumpMsgId.isNullOrBlank(),
    )

    // Initial positioning
    LaunchedEffect(enabled, chatId, messages.isNotEmpty(), scrollToMsgId, pendingJumpMsgId) {
        // The key uses messages.isNotEmpty() rather than the list, so this reruns when the first
        // messages arrive, not on every update.
        if (!enabled) return@LaunchedEffect
        if (messages.isEmpty() || !scrollToMsgId.isNullOrBlank() || !pendingJumpMsgId.isNullOrBlank()) return@LaunchedEffect
        // Once placement is done, later key changes never reposition the list.
        if (initialBottomScrollDoneForChatId.value) return@LaunchedEffect
        val restorePosition = viewModel.getReadingPosition()
        if (restorePosition == null || restorePosition.atBottom) {
            listState.scrollToChatBottom(messages.lastIndex)
        } else {
            viewModel.revealLocalMessage(restorePosition.identity)
            val targetIndex = viewModel.resolveMessageIndex(restorePosition.identity)
            if (targetIndex >= 0) {
                listState.restoreChatReadingPosition(targetIndex, restorePosition.offset)
            } else {
                // Reads the view model's current list because resolving the index may have paged
                // in history, which leaves the messages parameter stale.
                listState.scrollToChatBottom(viewModel.messages.value.lastIndex)
            }
        }
        initialBottomScrollDoneForChatId.value = true
        // Recording the tail key keeps the auto-scroll effect from scrolling again for the same
        // last message.
        lastAutoScrollMessageKey.value = messages.lastOrNull()?.identity
    }

    // Reading-position tracking
    LaunchedEffect(enabled, chatId, initialBottomScrollDoneForChatId.value, messages, scrollToMsgId, pendingJumpMsgId) {
        if (!enabled) return@LaunchedEffect
        if (!initialBottomScrollDoneForChatId.value || !scrollToMsgId.isNullOrBlank() || !pendingJumpMsgId.isNullOrBlank()) {
            return@LaunchedEffect
        }
        // Emits null when the first visible key is not a String; debounce forwards a position only
        // after scrolling has settled for 250 ms.
        snapshotFlow {
            (listState.layoutInfo.visibleItemsInfo.firstOrNull()?.key as? String)
                ?.let { identity ->
                    ChatReadingPosition(
                        identity = identity,
                        offset = listState.firstVisibleItemScrollOffset,
                        atBottom = listState.isNearBottom(1),
                    )
                }
        }
            .debounce(250L)
            .collect { viewModel.updateReadingPosition(it) }
    }

    DisposableEffect(chatId, enabled, initialBottomScrollDoneForChatId.value) {
        onDispose {
            // Runs when the chat, enabled flag or placement flag changes and when the composable
            // leaves composition, saving the last viewport position.
            if (enabled && initialBottomScrollDoneForChatId.value) {
                // Uses the first visible key when there is one, otherwise the last saved
                // identity, and saves nothing if neither exists.
                viewModel.updateReadingPosition(
                    ChatReadingPosition(
                        identity = listState.layoutInfo.visibleItemsInfo.firstOrNull()?.key as? String
                            ?: viewModel.getReadingPosition()?.identity
                            ?: return@onDispose,
                        offset = listState.firstVisibleItemScrollOffset,
                        atBottom = listState.isNearBottom(1),
                    ),
                )
            }
        }
    }

    // Auto-scroll to bottom on a new tail message when near bottom or sent by self
    LaunchedEffect(enabled, chatId, messages.lastOrNull()?.identity, scrollToMsgId, pendingJumpMsgId) {
        // Keyed on the tail message identity, so older pages loading at the top do not trigger
        // this.
        if (!enabled || messages.isEmpty() || !scrollToMsgId.isNullOrBlank() || !pendingJumpMsgId.isNullOrBlank()) {
            return@LaunchedEffect
        }
        val latestMessage = messages.lastOrNull()
        val latestKey = latestMessage?.identity
        // With the default currentUserId of 0, no message counts as sent by self.
        val sentBySelf = currentUserId > 0L && latestMessage?.fromUid == currentUserId
        // For example, a message from another user while the reader is scrolled up leaves the list
        // in place, but the user's own message scrolls to the bottom.
        if ((nearBottom || sentBySelf) &&
            initialBottomScrollDoneForChatId.value &&
            latestKey != null &&
            latestKey != lastAutoScrollMessageKey.value
        ) {
            listState.scrollToChatBottom(messages.lastIndex)
            lastAutoScrollMessageKey.value = latestKey
        }
    }

    LaunchedEffect(enabled, chatId, nearBottom) {
        // Fires each time nearBottom becomes true, and again on chat or enabled changes while
        // already there.
        if (enabled && nearBottom) onReachedBottom()
    }

    // Scroll to a specific message when requested
    LaunchedEffect(enabled, scrollToMsgId, messages, hasMoreHistory) {
        if (!enabled) return@LaunchedEffect
        val msgId = scrollToMsgId ?: return@LaunchedEffect
        if (msgId.isBlank()) return@LaunchedEffect
        // Resolution may page history; a negative index leaves the request unconsumed, so the
        // effect retries when messages or hasMoreHistory change.
        val index = viewModel.resolveMessageIndex(msgId)
        if (index >= 0) {
            // Marking placement done stops the initial-placement effect from later moving the list
            // away from this target.
            initialBottomScrollDoneForChatId.value = true
            listState.animateScrollToItem(index)
            viewModel.highlightMessage(msgId)
            onScrollToMsgConsumed()
        }
    }

    // Jump to a pending message
    LaunchedEffect(enabled, pendingJumpMsgId, messages, hasMoreHistory) {
        if (!enabled) return@LaunchedEffect
        val msgId = pendingJumpMsgId ?: return@LaunchedEffect
        if (msgId.isBlank()) return@LaunchedEffect
        val index = viewModel.resolveMessageIndex(msgId)
        // Unlike a scroll request, a jump is consumed even when the message cannot be found.
        if (index < 0) {
            onJumpFailed()
            onJumpToMsgConsumed()
        } else {
            initialBottomScrollDoneForChatId.value = true
            listState.animateScrollToItem(index)
            viewModel.highlightMessage(msgId)
            onJumpToMsgConsumed()
        }
    }

    // Load more history when scrolling near top
    LaunchedEffect(
        enabled,
        initialBottomScrollDoneForChatId.value,
        nearBottom,
        listState.firstVisibleItemIndex,
        hasMoreHistory,
        scrollToMsgId,
        pendingJumpMsgId,
    ) {
        // Keyed on firstVisibleItemIndex, so this is checked again as the user scrolls; the
        // loading-state check prevents overlapping history requests.
        if (enabled &&
            initialBottomScrollDoneForChatId.value &&
            !nearBottom &&
            messages.isNotEmpty() &&
            scrollToMsgId.isNullOrBlank() &&
            pendingJumpMsgId.isNullOrBlank() &&
            hasMoreHistory &&
            !viewModel.loadingHistoryState.value &&
            listState.firstVisibleItemIndex <= 1
        ) {
            viewModel.loadMoreHistory()
        }
    }
}

suspend fun LazyListState.restoreChatReadingPosition(
    index: Int,
    offset: Int,
) {
    // Suspends until the list reports an item at index, because newly loaded items may not be laid
    // out yet; a negative offset becomes 0.
    snapshotFlow { layoutInfo.totalItemsCount }.first { it > index }
    scrollToItem(index = index, scrollOffset = offset.coerceAtLeast(0))
}

suspend fun LazyListState.scrollToChatBottom(
    last: Int = layoutInfo.totalItemsCount - 1,
) {
    if (last < 0) return
    // scrollToItem brings the last item to the start of the viewport. The extra scroll by its size
    // plus the end padding pushes the list to the end, where scrolling stops at the content edge.
    scrollToItem(last)
    val lastVisibleItemSize = layoutInfo.visibleItemsInfo.lastOrNull()?.size ?: 0
    scrollBy(
        lastVisibleItemSize.toFloat() + layoutInfo.afterContentPadding,
    )
}

@Composable
fun ChatViewportBottomEffect(
    listState: LazyListState,
    enabled: Boolean,
) {
    LaunchedEffect(listState, enabled) {
        if (!enabled) return@LaunchedEffect
        // These are baselines from before the first emission; a height of 0 means the list has not
        // been measured yet.
        var previousViewportHeight = listState.layoutInfo.viewportSize.height
        var wasAtBottom = !listState.canScrollForward

        snapshotFlow {
            Triple(
                listState.layoutInfo.viewportSize.height,
                listState.canScrollForward,
                listState.isScrollInProgress,
            )
        }.collect { (viewportHeight, canScrollForward, scrollInProgress) ->
            val viewportChanged = previousViewportHeight != 0 &&
                viewportHeight != 0 &&
                previousViewportHeight != viewportHeight
            // Follows only when the list was at the bottom before the resize and the user is not
            // scrolling.
            val shouldFollowViewport = viewportChanged && wasAtBottom && !scrollInProgress &&
                listState.layoutInfo.totalItemsCount > 0

            if (shouldFollowViewport) {
                // For example, a viewport shrinking from 1600 to 1000 scrolls forward by 600,
                // keeping the bottom in view; growing back scrolls by -600.
                listState.scrollBy(previousViewportHeight.toFloat() - viewportHeight)
            }

            previousViewportHeight = viewportHeight
            // Stored for the next emission, so the resize is judged by whether the list was at the
            // bottom before it changed.
            wasAtBottom = !canScrollForward
        }
    }
}

/**
 * Matches on either identity or msgId after revealing the message locally. While there is none and
 * history remains, it loads more and waits 32 ms, up to maxAttempts times, returning -1 if still
 * not found.
 */
suspend fun ChatRoomViewModel.resolveMessageIndex(
    msgId: String,
    maxAttempts: Int = 30,
): Int {
    revealLocalMessage(msgId)
    var index = messages.value.indexOfFirst { it.identity == msgId || it.msgId == msgId }
    var iterations = 0
    while (index < 0 && hasMoreHistory.value && iterations < maxAttempts) {
        loadMoreHistory()
        delay(32)
        iterations++
        index = messages.value.indexOfFirst { it.identity == msgId || it.msgId == msgId }
    }
    return index
}
