/*
 * Shows a dialog for inspecting and clearing local cache, with a ring chart and a checkable row
 * for each cache category, plus a picker for the attachment cache size target. Every piece of
 * state that matters comes in through `usage`, `loading` and `clearing`. Each user action goes
 * back out through a callback, so the caller must reload `usage` after a clear or a limit change
 * for the dialog to show it. The only local state is the set of selected categories and whether
 * the limit menu is open; byte totals are rebuilt from `usage` on every recomposition.
 */
package com.telbenex.im.feature.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telbenex.im.data.repository.LocalCacheCategory
import com.telbenex.im.data.repository.LocalCacheStorage
import com.telbenex.im.data.repository.LocalCacheUsage
import com.telbenex.im.ui.components.TelbenexAlertDialog
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun LocalCacheDialog(
    usage: LocalCacheUsage?,
    loading: Boolean,
    clearing: Boolean,
    onRefresh: () -> Unit,
    onClear: (Set<LocalCacheCategory>) -> Unit,
    onAttachmentLimitChange: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Starts with every category selected and is remembered across recompositions. Rows whose byte
    // count is zero are still treated as unchecked, because `checked` and `selectedRows` both also
    // require bytes above zero.
    var selected by remember { mutableStateOf(LocalCacheCategory.entries.toSet()) }
    var showLimits by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val segments = listOf(
        CacheRow(LocalCacheCategory.IMAGES, "图片、头像和贴纸", usage?.imageBytes ?: 0L, colors.primary),
        CacheRow(LocalCacheCategory.FILES, "下载的聊天附件", usage?.fileBytes ?: 0L, colors.tertiary)
    )
    val total = usage?.totalBytes ?: 0L
    // Only non-empty, selected rows count, so `onClear` never receives a category that holds no
    // bytes.
    val selectedRows = segments.filter { it.bytes > 0L && it.category in selected }
    val selectedBytes = selectedRows.sumOf(CacheRow::bytes)
    // While either loading or clearing, the checkboxes, the limit picker and the clear button are
    // all disabled.
    val busy = loading || clearing

    TelbenexAlertDialog(
        onDismissRequest = { if (!clearing) onDismiss() },
        title = { Text("本地缓存") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth()) {
                    // Ring chart: one arc per non-empty category, proportional to its share of the total
                    Canvas(modifier = Modifier.size(132.dp)) {
                        // A stroke is centred on its path, so insetting by half its width keeps
                        // the ring's outer edge inside the canvas.
                        val stroke = 12.dp.toPx()
                        val inset = stroke / 2f
                        // The background circle uses the same reduced diameter so it lines up
                        // under the coloured arcs.
                        val diameter = size.minDimension - stroke
                        drawCircle(
                            color = colors.surfaceVariant,
                            radius = diameter / 2f,
                            style = Stroke(stroke)
                        )
                        // Compose measures angles clockwise from three o'clock, so -90 starts the
                        // first arc at twelve o'clock and the arcs follow one another around the
                        // ring.
                        var start = -90f
                        segments.filter { it.bytes > 0L }.forEach { row ->
                            val sweep = (row.bytes / total.toDouble()).toFloat() * 360f
                            drawArc(
                                color = row.color,
                                startAngle = start,
                                sweepAngle = sweep,
                                useCenter = false,
                                topLeft = Offset(inset, inset),
                                size = Size(size.width - stroke, size.height - stroke),
                                style = Stroke(stroke)
                            )
                            start += sweep
                        }
                    }
                    Text(
                        text = usage?.let { formatCacheBytes(it.totalBytes) } ?: "—",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.onSurface
                    )
                }
                // The category rows and the limit picker appear only once usage figures exist;
                // otherwise only the status text below is shown.
                if (usage != null) {
                    segments.forEach { row ->
                        val checked = row.bytes > 0L && row.category in selected
                        val enabled = !busy && row.bytes > 0L
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = checked,
                                    enabled = enabled,
                                    role = Role.Checkbox,
                                    onValueChange = { selected = if (it) selected + row.category else selected - row.category }
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // A null `onCheckedChange` leaves the click and the checkbox semantics
                            // to the Row's `toggleable`, so tapping anywhere on the row flips the
                            // selection.
                            Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
                            Box(modifier = Modifier.size(8.dp).background(row.color, shape = CircleShape))
                            Text(row.title, modifier = Modifier.weight(1f), color = colors.onSurface)
                            // Rounded whole-number share of the total, for example 300 of 1200
                            // bytes gives 25. The guard returns 0 when the total is zero instead
                            // of dividing by it.
                            val percent = if (total > 0L) {
                                (row.bytes * 100.0 / total).roundToInt()
                            } else {
                                0
                            }
                            Text(
                                "${formatCacheBytes(row.bytes)} · $percent%",
                                style = MaterialTheme.typography.labelMedium,
                                color = colors.onSurfaceVariant
                            )
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text("附件缓存容量目标", modifier = Modifier.weight(1f), color = colors.onSurface)
                        // The Box anchors the dropdown menu to the button that opens it.
                        Box(contentAlignment = Alignment.TopStart) {
                            TextButton(
                                onClick = { showLimits = true },
                                enabled = !busy
                            ) {
                                // A limit of zero or less is shown as the no-caching label instead
                                // of a size.
                                Text(
                                    if (usage.attachmentLimitMiB <= 0) "不缓存附件"
                                    else formatCacheLimit(usage.attachmentLimitMiB)
                                )
                            }
                            DropdownMenu(
                                expanded = showLimits && !busy,
                                onDismissRequest = { showLimits = false },
                                containerColor = colors.surface,
                                tonalElevation = 0.dp
                            ) {
                                LocalCacheStorage.attachmentLimitOptions.forEach { option ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                if (option <= 0) "不缓存附件"
                                                else formatCacheLimit(option),
                                                color = colors.onSurface
                                            )
                                        },
                                        onClick = {
                                            showLimits = false
                                            onAttachmentLimitChange(option)
                                        }
                                    )
                                }
                            }
                        }
                    }
                    Text(
                        "超过目标时优先清理最久未打开的附件。",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Branch order sets priority: loading wins over clearing, and the missing-usage
                // message appears only when neither is in progress.
                Text(
                    when {
                        loading -> "正在统计缓存…"
                        clearing -> "正在更新缓存…"
                        usage == null -> "暂时无法统计缓存"
                        else -> "图片浏览时会自动缓存。聊天附件在下载后缓存，再次查看时可重新下载。"
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "聊天记录、待发送附件和正在下载的文件会保留。",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            if (usage == null && !busy) {
                // Refresh replaces the clear button only when there are no figures and nothing is
                // running; during a load or clear the disabled clear button is shown instead.
                TextButton(onClick = onRefresh) { Text("刷新") }
            } else {
                // Sends the categories of the selected non-empty rows, and the button label
                // includes the total bytes that will be cleared.
                TextButton(
                    onClick = { onClear(selectedRows.map { it.category }.toSet()) },
                    enabled = !busy && selectedBytes > 0
                ) { Text(selectedBytes.takeIf { it > 0L }?.let { "清空 ${formatCacheBytes(it)}" } ?: "清空") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !clearing) { Text("关闭") } }
    )
}

/**
 * One category's row in the list and segment in the ring, holding its label, byte count and the
 * theme colour shared by its arc and dot.
 */
private data class CacheRow(
    val category: LocalCacheCategory,
    val title: String,
    val bytes: Long,
    val color: Color
)

/**
 * Takes a value in MB and switches to whole GB by integer division at 1024; for example, 512 gives
 * "512 MB" and 2048 gives "2 GB".
 */
private fun formatCacheLimit(mb: Int): String = if (mb < 1024) "$mb MB" else "${mb / 1024} GB"

/**
 * Divides by 1024 until the value drops below 1024 or the unit reaches GB, the largest unit.
 */
fun formatCacheBytes(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB")
    var value = bytes.toDouble()
    var unit = 0
    // For example, 1536 bytes passes once to give 1.5 in KB, while 5 TB stops at GB and prints as
    // "5120.0 GB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    // Plain bytes are printed as the exact integer with no decimal. Larger units get one decimal,
    // formatted with the device's default locale, so the decimal separator may be a comma.
    return if (unit == 0) "${bytes} B" else String.format(Locale.getDefault(), "%.1f %s", value, units[unit])
}
