/*
 * Renders the body of a voice-message bubble: a circular action button, a status line or a bar
 * waveform, and a duration row with meta content supplied by the caller. VoiceMessageContent
 * derives its colors, labels and width from its flags and duration, then picks one of the loading,
 * uploading, failed or idle presentations. VoiceWaveform draws five bars on a Canvas, either at
 * fixed heights or driven by an endlessly repeating phase animation. The caller owns all state,
 * including progress and playback, and must recompose with new values to move between states.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telbenex.im.ui.theme.LocalChatPalette
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Failure takes precedence over loading and uploading in both the button and the status text.
 * Progress is only read while uploading and is clamped to 0..1 before display.
 */
@Composable
fun VoiceMessageContent(
    seconds: Int,
    isMine: Boolean,
    isPlaying: Boolean,
    isUploading: Boolean,
    isFailed: Boolean,
    progress: Float,
    isLoading: Boolean = false,
    metaContent: @Composable () -> Unit = {},
) {
    val chatPalette = LocalChatPalette.current
    val waveColor = if (isMine) chatPalette.accent else Color(0xFF2A9EF1)
    val contentColor = if (isFailed) Color(0xFFD9363E) else waveColor
    // A positive duration shows as seconds followed by a double-quote mark, so 12 gives 12". Zero
    // or a negative value falls back to a fixed text label.
    val durationText = if (seconds > 0) "$seconds\"" else "语音"
    val density = LocalDensity.current
    // Bubble width grows with the duration and font scale, capped at 212dp.
    val waveWidth = (148f + seconds.coerceIn(0, 60) * 0.5f) *
        density.fontScale.coerceIn(1f, 1.2f)

    // At 30 seconds and font scale 1.0 the width is 148 + 15 = 163dp. At 60 seconds and scale 1.2
    // it is 178 × 1.2 = 213.6, clipped to 212dp, and durations above 60 count as 60.
    Row(
        modifier = Modifier
            .width(waveWidth.coerceAtMost(212f).dp)
            .heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(
                    color = contentColor.copy(alpha = 0.12f),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            when {
                // Loading shows an indeterminate spinner and takes priority over uploading. Both
                // spinners are suppressed once the message has failed, so the retry icon shows
                // instead.
                isLoading && !isFailed -> CircularProgressIndicator(
                    color = waveColor,
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(18.dp),
                )
                isUploading && !isFailed -> CircularProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    color = waveColor,
                    strokeWidth = 2.dp,
                    trackColor = waveColor.copy(alpha = 0.15f),
                    modifier = Modifier.size(18.dp),
                )
                else -> Icon(
                    imageVector = when {
                        isFailed -> Icons.Filled.Refresh
                        isPlaying -> Icons.Filled.Stop
                        else -> Icons.Filled.PlayArrow
                    },
                    contentDescription = when {
                        isFailed -> "重试发送语音"
                        isPlaying -> "停止播放语音"
                        else -> "播放语音"
                    },
                    tint = contentColor,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // Weight 1 gives this column all the width left after the 28dp button and the 8dp spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            if (isFailed || isUploading || isLoading) {
                Text(
                    text = when {
                        isFailed -> "点击重试"
                        isLoading -> "加载中"
                        // From 0.98 on, the upload is shown as awaiting confirmation rather than
                        // as a percentage. Below that the percent is truncated, so 0.456 reads as
                        // 45%.
                        progress >= 0.98f -> "确认中"
                        else -> "上传 ${(progress.coerceIn(0f, 1f) * 100).toInt()}%"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = contentColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                // The waveform appears only in the idle or playing state. Its bars use the accent
                // color while playing and a faded caption color otherwise.
                VoiceWaveform(
                    playing = isPlaying,
                    color = if (isPlaying) waveColor else chatPalette.caption.copy(alpha = 0.65f),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = durationText,
                    style = MaterialTheme.typography.labelSmall,
                    color = chatPalette.caption,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    softWrap = false,
                )
                Spacer(Modifier.width(6.dp))
                // DisableSelection keeps the caller's meta content out of any surrounding text
                // selection.
                DisableSelection(content = metaContent)
            }
        }
    }
}

@Composable
private fun VoiceWaveform(
    playing: Boolean,
    color: Color,
) {
    // The phase sweeps linearly from 0 to 2π every 900ms and then restarts, and because sine is
    // periodic the restart is seamless. When not playing, no transition is created and the phase
    // stays 0.
    val phase = if (playing) {
        rememberInfiniteTransition(label = "voice-wave")
            .animateFloat(
                initialValue = 0f,
                targetValue = (2f * PI).toFloat(),
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 900, easing = LinearEasing),
                ),
                label = "voice-wave-phase",
            ).value
    } else {
        0f
    }
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp),
    ) {
        val barCount = 5
        val barWidth = 2.5.dp.toPx()
        // The gap is capped at a sixth of the canvas width, so the four gaps between five centered
        // bars stay inside it.
        val gap = min(6.dp.toPx(), size.width / 6f)
        val waveformHeights = listOf(0.35f, 0.65f, 0.95f, 0.55f, 0.8f)
        // While playing, each bar's height fraction is 0.3 plus 0.65 times the sine mapped to
        // 0..1, giving a range of 0.3 to 0.95. The 1.3 radian offset per index makes neighbouring
        // bars peak at different times, and when stopped the fixed heights list is used.
        waveformHeights.forEachIndexed { index, height ->
            val wave = if (playing) {
                (0.3f + ((sin(phase + index * 1.3f) + 1f) / 2f) * 0.65f)
            } else {
                height
            }
            // barCount / 2 is integer division giving 2, so indices 0..4 sit at -2 to +2 gaps from
            // the center.
            val x = size.width / 2f + (index - barCount / 2) * gap
            // Subtracting the stroke width leaves room for the round caps, which extend half a
            // stroke past each end, so a bar with fraction 1 would exactly fill the canvas height.
            val fullHeight = size.height - barWidth
            drawLine(
                color = color,
                start = Offset(x, size.height / 2f - fullHeight * wave / 2f),
                end = Offset(x, size.height / 2f + fullHeight * wave / 2f),
                strokeWidth = barWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}
