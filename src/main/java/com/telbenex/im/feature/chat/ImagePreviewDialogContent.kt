/*
 * Shows a full-screen image preview for a chat gallery. It has a header with the position, sender
 * and time of the current message, a horizontal pager of images, previous and next buttons, a save
 * button and a floating close button. All state comes in through the constructor, and the pager
 * state and the mutable flags are owned by the caller. This code only reads them or passes them on
 * to select, saveCurrentImage and the page content. Zooming or saving stops page swiping, and
 * saving also disables both arrow buttons.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Message
import com.telbenex.im.ui.components.PreviewImageSaveButton
import kotlinx.coroutines.CoroutineScope

/**
 * The counter and the arrow bounds use index and gallery, while the pager keys and pages read
 * pagerGallery.value, so the shown total follows gallery rather than the pager's list.
 */
internal class ImagePreviewDialogContent(
    private val onDismiss: () -> Unit,
    private val pager: PagerState,
    private val pagerGallery: State<List<Message>>,
    private val current: Message,
    private val scope: CoroutineScope,
    private val context: Context,
    private val index: Int,
    private val gallery: List<Message>,
    private val senderName: (Message) -> String,
    private val zoomedState: MutableState<Boolean>,
    private val savingState: MutableState<Boolean>,
    private val showSaveDialogState: MutableState<Boolean>,
    private val repeatSaveImageState: MutableState<Message?>,
) {
    /**
     * The outer Box layers the close button over the whole column, so it is positioned on its own
     * rather than inside the column's flow.
     */
    @Composable
    fun Content() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 50dp end padding keeps the header text clear of the 40dp close button, which
                // sits 8dp in from the end edge (40 + 8 = 48dp).
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 12.dp, end = 50.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The counter is one-based, so with index 0 and a gallery of 5 items it
                        // reads "1 / 5".
                        Text(text = "${index + 1} / ${gallery.size}", color = Color.White)
                        // Sender and time share a single line and are ellipsized when too long, so
                        // a long sender name cannot wrap and push the pager down.
                        Text(
                            text = "${senderName(current)} · ${formatMessageTimestamp(current.timestamp)}",
                            color = Color.White.copy(alpha = 0.7f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // weight(1f) gives the pager all the height left between the header and the bottom
                // rows, and clipToBounds keeps page content from drawing outside that area.
                // beyondViewportPageCount = 1 composes one neighbouring page on each side. Swiping
                // is turned off while the zoomed or saving flag is set.
                HorizontalPager(
                    state = pager,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clipToBounds(),
                    beyondViewportPageCount = 1,
                    userScrollEnabled = !zoomedState.value && !savingState.value,
                    // Pages not yet loaded get a placeholder key derived from their position
                    key = { page -> pagerGallery.value.getOrNull(page)?.identity ?: "gallery-pending:$page" },
                    pageContent = ImagePreviewDialogPage(pagerGallery, current, pager, zoomedState, showSaveDialogState),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This button is enabled only when an earlier item exists, no save is running
                    // and the pager is not scrolling. At index 0 it stays disabled.
                    IconButton(
                        onClick = { select(pager = pager, pagerGallery = pagerGallery, scope = scope, savingState = savingState, target = index - 1) },
                        enabled = index > 0 && !savingState.value && !pager.isScrollInProgress,
                        content = ImagePreviewDialogPrevIcon(index),
                    )
                    Text(
                        text = "双指缩放 · 双击放大",
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // This mirrors the previous button. With a gallery of 5 items, index 4 equals
                    // lastIndex, so the button is disabled there.
                    IconButton(
                        onClick = { select(pager = pager, pagerGallery = pagerGallery, scope = scope, savingState = savingState, target = index + 1) },
                        enabled = index < gallery.lastIndex && !savingState.value && !pager.isScrollInProgress,
                        content = ImagePreviewDialogNextIcon(index, gallery),
                    )
                }
                // savingState is passed in here, and it is the same flag that blocks swiping and
                // both arrow buttons above. repeatSaveImageState is handed through along with it.
                PreviewImageSaveButton(
                    saving = savingState.value,
                    onClick = { saveCurrentImage(current, pager, scope, savingState, context, repeatSaveImageState) },
                )
            }
            // Declared last in the Box, so it draws above the column. It applies its own
            // systemBarsPadding because it sits outside the column that has that padding. Clicking
            // it only calls onDismiss.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .systemBarsPadding()
                    .padding(top = 12.dp, end = 8.dp)
                    .size(40.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color.Black.copy(alpha = 0.48f)),
                content = { Icon(Icons.Filled.Close, contentDescription = "关闭", tint = Color.White) },
            )
        }
    }
}
