/*
 * Renders one page of a swipeable image gallery. The page index picks a message from pagerGallery,
 * which is shown as a zoomable image and marked current when its identity matches current. Zoom
 * changes go to zoomedDelegate and a long press sets showSaveDialogDelegate, so the caller reacts
 * through those holders.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telbenex.im.domain.model.Message

internal class ChatRoomScreenImagePage(
    private val pagerGallery: State<List<Message>>,
    private val current: Message,
    private val pager: PagerState,
    private val zoomedDelegate: MutableState<Boolean>,
    private val showSaveDialogDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun PagerScope.invoke(index: Int) {
        // An index past the end of the gallery, such as 5 with three messages, renders an empty
        // page instead of throwing.
        val imageMessage = pagerGallery.value.getOrNull(index) ?: return
        ZoomableChatGalleryImage(
            message = imageMessage,
            isCurrentPage = imageMessage.identity == current.identity,
            onZoomedChange = { zoomedDelegate.value = it },
            // Long press opens the save dialog only while the pager is not scrolling
            onLongPress = remember(pager) { { if (!pager.isScrollInProgress) showSaveDialogDelegate.value = true } },
        )
    }
}
