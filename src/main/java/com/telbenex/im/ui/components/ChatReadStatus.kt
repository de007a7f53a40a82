/*
 * Renders the trailing metadata of a chat bubble: an optional edited prefix, the hour-and-minute
 * time, and, for outgoing messages that were not recalled, a status icon. The status string drives
 * the icon through ChatReadStatusStyle.description. A null result hides the icon; otherwise the
 * result becomes the accessibility label. Pending and failed states use stock Material icons.
 * Sent-like and read states draw one or two check strokes on a Canvas scaled from an 18 by 16 unit
 * grid.
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun MessageMetaRow(
    timestamp: Long,
    isOutgoing: Boolean,
    isRecalled: Boolean,
    status: String,
    color: Color,
    edited: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = buildString {
                if (edited) append("已编辑 · ")
                append(formatMessageMetaTime(timestamp))
            },
            color = color,
            style = MaterialTheme.typography.labelSmall,
        )
        // The icon repeats this description check, so an unknown status adds neither the spacer
        // nor the icon, and recalled messages never show a status.
        if (isOutgoing && !isRecalled && ChatReadStatusStyle.description(status) != null) {
            Spacer(Modifier.width(4.dp))
            OutgoingMessageStatusIcon(status = status)
        }
    }
}

@Composable
fun OutgoingMessageStatusIcon(
    status: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // A status with no description emits nothing, so callers may pass any string.
    val description = ChatReadStatusStyle.description(status) ?: return
    val iconModifier = modifier
        .size(width = 18.dp, height = 16.dp)

    // Only these two states use vector icons, with failed tinted by the theme error color; every
    // other known status falls through to the drawn checks.
    if (status == "sending" || status == "failed") {
        val tint = if (status == "sending") color else MaterialTheme.colorScheme.error
        val imageVector = if (status == "sending") Icons.Outlined.Schedule else Icons.Outlined.ErrorOutline
        Box(
            modifier = iconModifier,
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = imageVector,
                contentDescription = description,
                modifier = Modifier.size(14.dp),
                tint = tint,
            )
        }
        return
    }

    // Check marks in an 18x16 grid; "read" adds a second check.
    val checkPath = remember(status) {
        Path().apply {
            moveTo(1f, 8f)
            lineTo(5f, 12f)
            lineTo(13f, 4f)
            if (status == "read") {
                moveTo(8f, 11f)
                lineTo(9f, 12f)
                lineTo(17f, 4f)
            }
        }
    }
    val tint = if (status == "read") {
        ChatReadStatusStyle.readReceiptColor
    } else {
        color
    }
    // Remembered by description, so the modifier that gives the Canvas its label and image role is
    // not rebuilt on every recomposition.
    val semanticsModifier = remember(description) {
        Modifier.semantics {
            contentDescription = description
            role = Role.Image
        }
    }
    Canvas(modifier = iconModifier.then(semanticsModifier)) {
        // Maps grid units to pixels: at the default 18 by 16 dp size and density 2, size is 36 by
        // 32 px, so both factors are 2 and the 1.5 stroke draws 3 px wide.
        scale(scaleX = size.width / 18f, scaleY = size.height / 16f, pivot = Offset.Zero) {
            drawPath(
                path = checkPath,
                color = tint,
                style = Stroke(
                    width = 1.5f,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }
    }
}

private fun formatMessageMetaTime(timestamp: Long): String {
    // A zero or negative timestamp yields an empty time, so the text may be only the edited prefix
    // or blank.
    if (timestamp <= 0L) return ""
    // Builds a new formatter per call, using 24-hour time in the default time zone.
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))
}
