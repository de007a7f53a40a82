/*
 * Shows a list of image references full screen on a black background as a swipeable pager, with a
 * page counter, a close button and a save button drawn over it. The caller owns all state. The
 * pager state decides which image is current. The three mutable holders are shared with the page
 * content and with saveCurrentImage: a long press on any page sets showSaveDialog to true, and
 * saving drives the save button and is passed, together with repeatSaveUrl, into saveCurrentImage.
 */
package com.telbenex.im.feature.moments

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telbenex.im.ui.components.PreviewImageSaveButton
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MomentImagePreviewDialogContent(
    pagerState: PagerState,
    previewImages: List<String>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    showSaveDialog: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    repeatSaveUrl: MutableState<String>,
) {
    // The counter and close button are placed after the Column inside this Box, so they are drawn
    // on top of the pager and place themselves with their own align modifiers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weight(1f) gives the pager all the height that the save button below it leaves free.
            // Each page is keyed by its image string, so previewImages must hold distinct entries,
            // because a pager cannot take two equal keys. The key lambda is rebuilt only when the
            // list changes.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                key = remember(previewImages) {
                    { page: Int -> previewImages[page] }
                },
            ) { page ->
                ZoomableMomentImage(
                    imageRef = previewImages[page],
                    onLongPress = { showSaveDialog.value = true },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            PreviewImageSaveButton(
                saving = saving.value,
                onClick = remember(previewImages, pagerState, scope, context) {
                    {
                        saveCurrentImage(
                            previewImages = previewImages,
                            pagerState = pagerState,
                            scope = scope,
                            saving = saving,
                            context = context,
                            repeatSaveUrl = repeatSaveUrl,
                        )
                    }
                },
                modifier = Modifier.navigationBarsPadding(),
            )
        }
        // currentPage starts at zero, so on the first of three images this shows "1/3".
        Text(
            text = "${pagerState.currentPage + 1}/${previewImages.size}",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 18.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Clipping comes before background, so the translucent fill is clipped too. A 22.dp corner
        // radius on a 40.dp square is more than half of each side, so the button comes out as a
        // circle.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 8.dp, end = 8.dp)
                .size(40.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.Black.copy(alpha = 0.48f)),
        ) {
            Icon(imageVector = Icons.Default.Close, contentDescription = null, tint = Color.White)
        }
    }
}
