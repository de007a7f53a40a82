/*
 * Shows chat images full-screen in a horizontal pager. ImagePreviewDialog owns the pager and
 * shared flags (zoomed, saving, save-dialog visibility, last saved image) and hands them to
 * ImagePreviewDialogContent and ImagePreviewDialogPage. select and saveCurrentImage read the same
 * flags, so a save in progress blocks paging and a scroll in progress blocks saving.
 * ZoomableChatGalleryImage handles one page's zoom and reports long presses through onLongPress.
 * Confirming the save dialog calls saveCurrentImage, which loads the picture through Coil and
 * writes the bitmap to the gallery on the IO dispatcher.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.telbenex.im.domain.model.Message
import com.telbenex.im.ui.components.TelbenexAlertDialog
import com.telbenex.im.ui.components.saveBitmapToGallery
import com.telbenex.im.ui.feedback.AppMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Full-screen viewer for the images of a chat, opened on current; swipe moves through gallery. */
@Composable
internal fun ImagePreviewDialog(
    current: Message,
    onDismiss: () -> Unit,
    gallery: List<Message> = listOf(current),
    senderName: (Message) -> String = { "" },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A State holding the gallery of the latest composition; the page-count lambda and select read
    // it, so they see the current list rather than the one captured when they were created.
    val pagerGallery = rememberUpdatedState(gallery)
    // Example: gallery [a, b, c] with current b gives 1; if current is not in the gallery, -1 is
    // raised to 0.
    val tappedPage = gallery.indexOfFirst { it.identity == current.identity }.coerceAtLeast(0)
    // tappedPage is only the initial page; while the gallery is still just listOf(current) it is
    // 0, which is why the effect below scrolls again once the list grows.
    val pager = rememberPagerState(tappedPage) { pagerGallery.value.size }
    // The chat's gallery loads after the dialog opens, so the pager turns to the tapped picture once it has.
    LaunchedEffect(gallery.size > 1) { pager.scrollToPage(tappedPage) }
    // Falls back to current when the pager's page has no entry in gallery, for example right after
    // the list shrinks.
    val shown = gallery.getOrNull(pager.currentPage) ?: current
    val zoomed = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val showSaveDialog = remember { mutableStateOf(false) }
    // Holds the last successfully saved message, so saving the same picture again only shows a
    // toast.
    val repeatSaveImage = remember { mutableStateOf<Message?>(null) }
    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ImagePreviewDialogContent(
            onDismiss, pager, pagerGallery, shown, scope, context, pager.currentPage, gallery, senderName,
            zoomed, saving, showSaveDialog, repeatSaveImage,
        ).Content()
    }
    if (showSaveDialog.value) {
        // Confirm hides the dialog first, then saves shown as it is at the moment of the click.
        TelbenexAlertDialog(
            onDismissRequest = { showSaveDialog.value = false },
            title = { Text("保存图片") },
            text = { Text("将这张图片保存到相册？") },
            confirmButton = {
                TextButton(onClick = {
                    showSaveDialog.value = false
                    saveCurrentImage(shown, pager, scope, saving, context, repeatSaveImage)
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showSaveDialog.value = false }) { Text("取消") } },
        )
    }
}

/**
 * Builds the pager's page lambda: one ChatRoomScreenImagePage is created per call, and each page
 * index runs its invoke inside the pager scope.
 */
internal fun ImagePreviewDialogPage(
    pagerGallery: State<List<Message>>,
    current: Message,
    pager: PagerState,
    zoomed: MutableState<Boolean>,
    showSaveDialog: MutableState<Boolean>,
): @Composable PagerScope.(Int) -> Unit {
    val page = ChatRoomScreenImagePage(pagerGallery, current, pager, zoomed, showSaveDialog)
    return { index -> with(page) { invoke(index) } }
}

/**
 * Adapters that wrap the navigation icon composables into plain composable lambdas for the
 * content.
 */
internal fun ImagePreviewDialogPrevIcon(index: Int): @Composable () -> Unit = { ChatRoomScreenImageNavIcon(index)() }

internal fun ImagePreviewDialogNextIcon(index: Int, gallery: List<Message>): @Composable () -> Unit = { ImagePreviewNextIcon(index, gallery) }

/** Moves the pager to target; not while an image is being saved. */
internal fun select(
    pager: PagerState,
    pagerGallery: State<List<Message>>,
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    target: Int,
) {
    // An empty gallery must return here, since coerceIn(0, -1) would throw for an empty range.
    if (savingState.value || pagerGallery.value.isEmpty()) return
    // Example: with 3 images, target -1 goes to page 0 and target 5 to page 2.
    scope.launch { pager.animateScrollToPage(target.coerceIn(0, pagerGallery.value.lastIndex)) }
}

/** Saves the shown image to the gallery; the same image twice in a row is only reported. */
internal fun saveCurrentImage(
    current: Message,
    pager: PagerState,
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    context: Context,
    repeatSaveImageState: MutableState<Message?>,
) {
    // Refused while a save runs, so saves never overlap, and while the pager scrolls, when current
    // may not be the settled page.
    if (savingState.value || pager.isScrollInProgress) return
    if (repeatSaveImageState.value?.identity == current.identity) {
        AppMessages.toast(context, "图片已保存到相册", Toast.LENGTH_SHORT).show()
        return
    }
    // Set before launching, so a second tap arriving before the coroutine starts is refused by the
    // check above.
    savingState.value = true
    scope.launch {
        val result = runCatching {
            // allowHardware(false) asks Coil for a software bitmap, since hardware bitmaps cannot
            // have their pixels read for encoding.
            val request = ImageRequest.Builder(context).data(current.imageModel(context)).allowHardware(false).build()
            // Any result other than SuccessResult becomes an exception carrying the not-yet-loaded
            // message.
            val drawable = (context.imageLoader.execute(request) as? SuccessResult)?.drawable ?: error("图片尚未加载完成")
            // Only BitmapDrawable can be saved; any other drawable type fails with the
            // unsupported-format message.
            val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: error("图片格式不支持保存")
            // The file name comes from msgId's hash, so one message always gets the same name;
            // getOrThrow turns a failed Result into an exception for runCatching to hold.
            withContext(Dispatchers.IO) { saveBitmapToGallery(context, bitmap, "telbenex_${current.msgId.hashCode()}").getOrThrow() }
        }
        // Cleared on success and failure alike, so paging and saving are unblocked either way.
        savingState.value = false
        result.onSuccess { repeatSaveImageState.value = current }
        // Shows the failure's own message, or the generic text when it has none.
        AppMessages.toast(context, if (result.isSuccess) "已保存到相册" else result.exceptionOrNull()?.message ?: "保存失败", Toast.LENGTH_SHORT).show()
    }
}

/** One page of the viewer: pinch or double tap to zoom, long press to save. */
@Composable
internal fun ZoomableChatGalleryImage(
    message: Message,
    isCurrentPage: Boolean,
    onZoomedChange: (Boolean) -> Unit,
    onLongPress: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the message identity, so a page showing a different message starts unzoomed.
    var scale by remember(message.identity) { mutableFloatStateOf(1f) }
    var offset by remember(message.identity) { mutableStateOf(Offset.Zero) }
    // Leaving the page resets its zoom, so swiping back shows it whole.
    LaunchedEffect(isCurrentPage) { if (!isCurrentPage) { scale = 1f; offset = Offset.Zero } }
    // Only the current page reports, so an off-screen page resetting its zoom cannot clear the
    // flag for the page in view.
    LaunchedEffect(scale) { if (isCurrentPage) onZoomedChange(scale > 1f) }
    val transform = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 5f)
        // Back at scale 1 the offset is reset, so an unzoomed picture is always centred.
        offset = if (scale > 1f) offset + pan else Offset.Zero
    }
    Box(
        Modifier.fillMaxSize()
            .pointerInput(message.identity) {
                // Double tap toggles: a zoomed picture returns to scale 1 with no offset, an
                // unzoomed one jumps to scale 2.
                detectTapGestures(
                    onDoubleTap = { if (scale > 1f) { scale = 1f; offset = Offset.Zero } else scale = 2f },
                    onLongPress = { onLongPress() },
                )
            }
            // A one-finger drag pans only a zoomed picture; otherwise it turns the pager's page.
            .transformable(transform, canPan = { scale > 1f }),
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = message.imageModel(context),
            contentDescription = "图片",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // Scale and translation are applied in the graphics layer, so zooming redraws
                // without remeasuring the layout.
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            },
        )
    }
}
