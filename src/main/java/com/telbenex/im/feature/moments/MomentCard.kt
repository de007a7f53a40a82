package com.telbenex.im.feature.moments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Comment
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.domain.model.Moment
import com.telbenex.im.domain.model.MomentComment
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.components.saveBitmapToGallery
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.theme.telegramBlue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One moment: author, text, pictures or video, time, like and comment buttons, then the likes and
 * the comments; a tap on a comment replies to it, and targetCommentId is marked.
 */
@Composable
internal fun MomentCard(
    moment: Moment,
    myUid: Long,
    onAction: (Long) -> Unit,
    onPreviewImages: (List<String>, Int) -> Unit,
    onPreviewVideo: (String) -> Unit,
    onLike: () -> Unit,
    onOpenComment: () -> Unit,
    onSubmitComment: (MomentComment) -> Unit,
    onDelete: () -> Unit,
    targetCommentId: Long?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TelbenexAvatar(
            moment.avatarUrl,
            Modifier.size(42.dp).clickable { onAction(moment.userId) },
            moment.name,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = moment.name,
                modifier = Modifier.clickable { onAction(moment.userId) },
                color = telegramBlue,
                fontWeight = FontWeight.SemiBold,
            )
            if (moment.content.isNotBlank()) {
                Text(moment.content, style = MaterialTheme.typography.bodyMedium)
            }
            MomentMedia(moment, onPreviewImages, onPreviewVideo)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = formatNotifyTime(moment.timeMs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only the author may delete a moment.
                if (moment.userId == myUid) {
                    TextButton(onClick = onDelete) { Text("删除", style = MaterialTheme.typography.bodySmall) }
                }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onLike) {
                    Icon(
                        if (moment.likedByMe) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (moment.likedByMe) "取消赞" else "赞",
                        tint = if (moment.likedByMe) Color(0xFFE53935) else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = onOpenComment) {
                    Icon(Icons.AutoMirrored.Outlined.Comment, contentDescription = "评论", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (moment.likeCount > 0 || moment.comments.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (moment.likeCount > 0) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.FavoriteBorder, contentDescription = null, modifier = Modifier.size(14.dp), tint = telegramBlue)
                            Text(
                                text = " " + moment.likeUsers.joinToString("，") { it.name }.ifBlank { "${moment.likeCount}人" },
                                color = telegramBlue,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    moment.comments.forEach { comment -> MomentCommentLine(comment, comment.commentId == targetCommentId, onSubmitComment) }
                }
            }
        }
    }
    HorizontalDivider(thickness = 0.7.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

@Composable
private fun MomentCommentLine(comment: MomentComment, highlighted: Boolean, onReply: (MomentComment) -> Unit) {
    val name = SpanStyle(color = telegramBlue, fontWeight = FontWeight.SemiBold)
    Text(
        text = buildAnnotatedString {
            withStyle(name) { append(comment.name) }
            comment.replyToName?.takeIf { it.isNotBlank() }?.let {
                append(" 回复 ")
                withStyle(name) { append(it) }
            }
            append("：")
            append(comment.text)
        },
        modifier = Modifier
            .fillMaxWidth()
            .background(if (highlighted) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable { onReply(comment) },
        style = MaterialTheme.typography.bodySmall,
    )
}

/** One video as a cover with a play mark, or the pictures in a grid of momentImageColumns columns. */
@Composable
private fun MomentMedia(moment: Moment, onPreviewImages: (List<String>, Int) -> Unit, onPreviewVideo: (String) -> Unit) {
    val video = moment.video
    if (!video.isNullOrBlank()) {
        val context = LocalContext.current
        val cover by produceState<Bitmap?>(null, video) { value = momentVideoCover(context, ServerConfig.mediaUrl(video) ?: video) }
        Box(
            modifier = Modifier
                .size(width = 180.dp, height = 240.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.Black)
                .clickable { onPreviewVideo(video) },
            contentAlignment = Alignment.Center,
        ) {
            cover?.let { Image(it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
            Icon(Icons.Filled.PlayCircle, contentDescription = "播放视频", tint = Color.White, modifier = Modifier.size(48.dp))
        }
        return
    }
    if (moment.images.isEmpty()) return
    val columns = momentImageColumns(moment.images.size)
    val tile = if (columns == 1) 200.dp else 88.dp
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        moment.images.chunked(columns).forEachIndexed { row, urls ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                urls.forEachIndexed { column, url ->
                    AsyncImage(
                        model = ServerConfig.mediaUrl(url) ?: url,
                        contentDescription = "图片",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(tile)
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { onPreviewImages(moment.images, row * columns + column) },
                    )
                }
            }
        }
    }
}

/** The first frame of a video, or null when it cannot be read. */
internal suspend fun loadMomentVideoCover(context: Context, videoUrl: String): Bitmap? = withContext(Dispatchers.IO) {
    val retriever = MediaMetadataRetriever()
    try {
        val uri = Uri.parse(videoUrl)
        if (uri.scheme == "http" || uri.scheme == "https") retriever.setDataSource(videoUrl, emptyMap()) else retriever.setDataSource(context, uri)
        retriever.getFrameAtTime(0)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    } finally {
        runCatching { retriever.release() }
    }
}

/** A preview page: pinch or double tap to zoom, drag while zoomed, long press to save. */
@Composable
internal fun ZoomableMomentImage(imageRef: String, onLongPress: () -> Unit, modifier: Modifier = Modifier) {
    var scale by remember(imageRef) { mutableFloatStateOf(1f) }
    var offset by remember(imageRef) { mutableStateOf(Offset.Zero) }
    val transform = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 5f)
        offset = if (scale > 1f) offset + pan else Offset.Zero
    }
    AsyncImage(
        model = ServerConfig.mediaUrl(imageRef) ?: imageRef,
        contentDescription = "图片",
        contentScale = ContentScale.Fit,
        modifier = modifier
            .pointerInput(imageRef) {
                detectTapGestures(
                    onDoubleTap = {
                        if (scale > 1f) {
                            scale = 1f
                            offset = Offset.Zero
                        } else scale = 2f
                    },
                    onLongPress = { onLongPress() },
                )
            }
            // A one-finger drag pans only a zoomed picture; otherwise it turns the pager's page.
            .transformable(transform, canPan = { scale > 1f })
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            },
    )
}

/** Saves the shown picture to the gallery; the same picture twice in a row is only reported. */
internal fun saveCurrentImage(
    previewImages: List<String>,
    pagerState: PagerState,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    context: Context,
    repeatSaveUrl: MutableState<String>,
) {
    val url = previewImages.getOrNull(pagerState.currentPage) ?: return
    if (saving.value) return
    if (repeatSaveUrl.value == url) {
        AppMessages.show(context, "图片已保存到相册")
        return
    }
    saving.value = true
    scope.launch {
        val result = runCatching {
            val request = ImageRequest.Builder(context).data(ServerConfig.mediaUrl(url) ?: url).allowHardware(false).build()
            val drawable = (context.imageLoader.execute(request) as? SuccessResult)?.drawable ?: error("图片尚未加载完成")
            val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: error("图片格式不支持保存")
            withContext(Dispatchers.IO) { saveBitmapToGallery(context, bitmap, "telbenex_moment_${url.hashCode()}").getOrThrow() }
        }
        saving.value = false
        result.onSuccess { repeatSaveUrl.value = url }
        AppMessages.show(context, if (result.isSuccess) "已保存到相册" else result.exceptionOrNull()?.message ?: "保存失败")
    }
}
