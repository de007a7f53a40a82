/*
 * Shows an image message inside MediaFrame as a fixed-size, rounded, cropped image that Coil loads
 * asynchronously from message.imageModel(context). An image icon shows while it loads and a
 * broken-image icon shows if it fails. The box size comes from imageSize, so all three states take
 * the same space. When the payload has no dimensions, the decoded painter's intrinsic size is
 * written into the caller-owned decodedSize state, which the caller can read to size the bubble on
 * the next pass.
 */
package com.telbenex.im.feature.chat.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.telbenex.im.domain.model.Message
import com.telbenex.im.feature.chat.imageModel

internal class ImageMessageBubbleContent(
    private val message: Message,
    private val isMe: Boolean,
    private val burnLeft: Int,
    private val interactionEnabled: Boolean,
    private val onClick: (Message) -> Unit,
    private val onLongClick: (Message) -> Unit,
    private val onReplyClick: (String) -> Unit,
    private val context: Context,
    private val imageSize: BubbleImageSize,
    private val hasPayloadSize: Boolean,
    private val decodedSize: MutableState<Size?>,
) {
    @Composable
    fun Content() {
        // MediaFrame receives the message and all three callbacks, so taps, long presses and reply
        // clicks are handled around the image rather than by it.
        MediaFrame(message, isMe, burnLeft, true, interactionEnabled, onClick, onLongClick, onReplyClick) {
            // SubcomposeAsyncImage composes only the slot that matches the current load state, so
            // the success block runs only after decoding.
            SubcomposeAsyncImage(
                model = message.imageModel(context),
                contentDescription = "图片消息",
                modifier = Modifier
                    .size(imageSize.width, imageSize.height)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFEFEFEF)),
                contentScale = ContentScale.Crop,
                loading = {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Icon(Icons.Outlined.Image, null, modifier = Modifier.size(24.dp)) }
                },
                success = {
                    // Without a size in the payload, remember the decoded image size for layout.
                    val intrinsic = painter.intrinsicSize
                    if (!hasPayloadSize && intrinsic.width > 0f && intrinsic.height > 0f && decodedSize.value != intrinsic) {
                        // The write happens inside LaunchedEffect keyed on intrinsic, so state
                        // changes after composition instead of during it. For example, a 1080x720
                        // decode with no payload size sets decodedSize to Size(1080, 720). On the
                        // next composition the values are equal, so no new effect starts.
                        LaunchedEffect(intrinsic) { decodedSize.value = intrinsic }
                    }
                    SubcomposeAsyncImageContent()
                },
                error = {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The error icon is drawn at 28dp, larger than the 24dp loading icon, and
                        // tinted grey.
                        Icon(Icons.Outlined.BrokenImage, null, tint = Color(0xFF8E8E93), modifier = Modifier.size(28.dp))
                    }
                },
            )
        }
    }
}
