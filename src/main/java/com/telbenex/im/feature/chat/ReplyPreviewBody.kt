/*
 * Draws the inner content of a quoted-message preview inside a Row: an accent bar, an optional
 * type icon or thumbnail, then the sender and a one-line summary. The two composable colour
 * getters derive the accent and a tinted background from the chat palette and the current surface.
 * ReplyPreviewBody reads both, so they follow theme changes on recomposition.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.SubcomposeAsyncImage

import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.ui.theme.LocalChatPalette

// Lightened towards white on dark surfaces so it stays readable.
val replyPreviewAccent: Color
    @Composable get() {
        val accent = LocalChatPalette.current.accent
        // A surface luminance below 0.5 counts as dark, and the accent is then moved 60% of the
        // way to white.
        return if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) lerp(accent, Color.White, 0.6f) else accent
    }

val replyPreviewBackground: Color
    /**
     * Blending the accent at 8% alpha over the surface gives an opaque colour, so content behind
     * the preview never shows through.
     */
    @Composable get() = replyPreviewAccent.copy(alpha = 0.08f).compositeOver(MaterialTheme.colorScheme.surface)

/**
 * This is a RowScope extension, so it must be called inside a Row. The weight on the text column
 * depends on that scope.
 */
@Composable
internal fun RowScope.ReplyPreviewBody(
    reply: ReplyPreview,
    circleSize: Dp = 34.dp,
    senderName: String = reply.senderName,
) {
    val media = reply.media
    // For video, the duration is divided by 1000 and floored at 1, so 1500 shows 1 and 400 also
    // shows 1. Voice prints the duration as stored. A zero or negative duration drops the suffix.
    // Files fall back from the media name to the content, then to a fixed label.
    val text = when (reply.msgType) {
        "sticker" -> "贴纸"
        "image" -> "图片"
        "video" -> media.duration.takeIf { it > 0L }?.let { "视频 · ${(it / 1000).coerceAtLeast(1L)}秒" } ?: "视频"
        "voice" -> media.duration.takeIf { it > 0L }?.let { "语音 · ${it}秒" } ?: "语音"
        "file" -> media.name.ifBlank { reply.content.ifBlank { "文件" } }
        else -> reply.content
    }
    val accent = replyPreviewAccent
    // The bar height is fixed at 34dp and does not follow circleSize. The large corner radius
    // rounds its ends fully.
    Box(Modifier.size(width = 3.dp, height = 34.dp).clip(RoundedCornerShape(99.dp)).background(accent))
    Spacer(Modifier.width(7.dp))
    val icon = when (reply.msgType) {
        "image" -> Icons.Filled.Image
        "video" -> Icons.Filled.PlayCircle
        "voice" -> Icons.Filled.Mic
        "file" -> Icons.Filled.InsertDriveFile
        "sticker" -> Icons.Filled.EmojiEmotions
        else -> null
    }
    // Unknown message types get no icon box and no second spacer, so the text sits right after the
    // bar.
    if (icon != null) {
        Box(
            Modifier.size(circleSize).clip(RoundedCornerShape(5.dp))
                .background(accent.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            if (media.previewUrl.isNotBlank()) {
                SubcomposeAsyncImage(
                    model = ServerConfig.mediaUrl(media.previewUrl) ?: media.previewUrl,
                    contentDescription = "引用${text}预览",
                    modifier = Modifier.fillMaxSize(),
                    loading = {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // While loading or after an error, the type icon stands in for the
                            // thumbnail, so the box is never empty.
                            Icon(icon, null, modifier = Modifier.size(20.dp), tint = accent)
                        }
                    },
                    error = {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Icon(icon, null, modifier = Modifier.size(20.dp), tint = accent)
                        }
                    },
                    contentScale = if (reply.msgType == "sticker") ContentScale.Fit else ContentScale.Crop,
                )
                // Box stacks its children, so this play glyph is drawn on top of the video
                // thumbnail.
                if (reply.msgType == "video") {
                    Icon(Icons.Filled.PlayCircle, null, modifier = Modifier.size(18.dp), tint = Color.White)
                }
            } else {
                Icon(icon, null, modifier = Modifier.size(20.dp), tint = accent)
            }
        }
        Spacer(Modifier.width(7.dp))
    }
    // With fill set to false, the column takes only the width it needs up to the remaining space.
    // That is what lets the single-line texts ellipsize.
    Column(Modifier.weight(1f, fill = false)) {
        Text(
            senderName.ifBlank { if (reply.fromUid > 0L) "用户${reply.fromUid}" else "回复" },
            style = MaterialTheme.typography.labelMedium,
            color = accent,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
