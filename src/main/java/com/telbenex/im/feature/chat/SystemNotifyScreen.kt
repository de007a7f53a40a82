package com.telbenex.im.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Message
import com.telbenex.im.ui.components.EmptyState
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexConfirmDialog
import com.telbenex.im.ui.feedback.MessageEffect

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun SystemNotifyScreen(convId: Long, onBack: () -> Unit) {
    val messages by AppContainer.chatRepository.observeMessages(convId).collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    // These states are keyed on `convId`, so switching conversation resets the dialog, progress,
    // error and preview.
    var confirmClear by remember(convId) { mutableStateOf(false) }
    var clearing by remember(convId) { mutableStateOf(false) }
    var error by remember(convId) { mutableStateOf<String?>(null) }
    var preview by remember(convId) { mutableStateOf<Pair<List<String>, Int>?>(null) }
    MessageEffect(error) { error = null }
    // Unread is cleared once each time this screen opens for a conversation, not on every
    // recomposition.
    LaunchedEffect(convId) { AppContainer.chatRepository.clearUnread(convId) }
    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "系统通知",
                onBack = onBack,
                actions = {
                    TextButton(
                        enabled = messages.isNotEmpty() && !clearing,
                        onClick = { confirmClear = true }
                    ) { Text(if (clearing) "清空中…" else "清空") }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { inset ->
        if (messages.isEmpty()) {
            EmptyState("暂无系统通知", Modifier.fillMaxSize().padding(inset))
            return@Scaffold
        }
        // The list is sorted newest first before grouping. `groupBy` keeps the order in which keys
        // are first seen, so groups run from the newest date down and items inside each group stay
        // newest first.
        val groups = messages.sortedByDescending { it.timestamp }.groupByDate()
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inset),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp)
        ) {
            groups.forEach { group ->
                item(key = "date-${group.label}") {
                    Text(
                        text = group.label,
                        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                items(items = group.items, key = { it.identity }) { message ->
                    SystemNotifyCard(
                        message = message,
                        onPreview = { images, index -> preview = images to index }
                    )
                }
            }
        }
    }
    if (confirmClear) {
        TelbenexConfirmDialog(
            title = "清空系统通知",
            message = "确定清空本机的全部系统通知吗？清空后无法恢复，后续新通知仍会正常接收。",
            onDismiss = { confirmClear = false },
            onConfirm = {
                confirmClear = false
                if (clearing) return@TelbenexConfirmDialog
                clearing = true
                error = null
                scope.launch {
                    try {
                        AppContainer.chatRepository.clearConversationMessages(convId)
                        // Unread is cleared again after the messages are removed, so the
                        // conversation ends with no unread count.
                        AppContainer.chatRepository.clearUnread(convId)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // Here `error` is the screen's state again, because the catch parameter of
                        // that name only shadows it inside the block above.
                        error = "清空失败，请稍后重试"
                    } finally {
                        clearing = false
                    }
                }
            },
            confirmText = "清空",
            destructive = true
        )
    }
    preview?.let { (images, index) ->
        SystemNotificationImagePreview(images, index) { preview = null }
    }
}
@Composable
private fun SystemNotifyCard(
    message: Message,
    onPreview: (images: List<String>, index: Int) -> Unit
) {
    val payload = message.systemPayload()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Verified,
                contentDescription = "官方认证",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = "星桥 官方",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = "官方通知",
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = payload.title,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )
        if (payload.content.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = payload.content,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        if (payload.images.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // At most nine thumbnails are shown, but the preview receives the full list. An
                // index from the first nine still points at the same image in it.
                payload.images.take(9).forEachIndexed { index, image ->
                    AsyncImage(
                        model = ServerConfig.mediaUrl(image) ?: image,
                        contentDescription = "通知图片 ${index + 1}，点击查看大图",
                        modifier = Modifier
                            .size(86.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { onPreview(payload.images, index) },
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Text(
                text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
private fun List<Message>.groupByDate(): List<NotifyGroup> =
    groupBy { dateLabel(it.timestamp) }.entries.map { (label, items) -> NotifyGroup(label, items) }
private fun dateLabel(timestamp: Long): String {
    val target = Calendar.getInstance().apply { timeInMillis = timestamp }
    val today = Calendar.getInstance()
    // Adding -1 to DAY_OF_YEAR rolls back across a year boundary. Because `sameDay` compares both
    // year and day-of-year, a message from 31 December shows as "昨天" on 1 January.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    return when {
        target.sameDay(today) -> "今天"
        target.sameDay(yesterday) -> "昨天"
        else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
    }
}
private fun Calendar.sameDay(other: Calendar): Boolean =
    get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
        get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
/**
 * A payload that is not a JSON object, or fails to parse, is not an error. It falls back to the
 * default title with `displayText()` as the content.
 */
fun Message.systemPayload(): SystemPayload {
    val obj = runCatching { JsonParser.parseString(payload).asJsonObject }.getOrNull()
        ?: return SystemPayload(
            title = "系统通知",
            content = displayText(),
            images = emptyList()
        )
    val title = obj.stringValue("title").ifBlank { "系统通知" }
    // Blank content falls back to `displayText()`, except when that equals the title, so a card
    // never repeats its title as its body.
    val content = obj.stringValue("content").ifBlank {
        displayText().takeIf { it != title } ?: ""
    }
    return SystemPayload(title = title, content = content, images = obj.stringList("images"))
}
/**
 * Only JSON strings count. A number, boolean, null or nested value gives "", which `ifBlank` then
 * replaces. For example, "title": 5 shows the default title.
 */
private fun JsonObject.stringValue(name: String): String {
    val element = get(name) ?: return ""
    return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else ""
}
/**
 * A missing or non-array field gives an empty list. Entries are trimmed, and blank or non-string
 * entries are dropped, so ["a", " ", 3] becomes ["a"].
 */
private fun JsonObject.stringList(name: String): List<String> {
    val element = get(name) ?: return emptyList()
    if (element !is JsonArray) return emptyList()
    return element.mapNotNull { item ->
        if (item.isJsonPrimitive && item.asJsonPrimitive.isString) item.asString.trim().takeIf { it.isNotBlank() } else null
    }
}

/** The images of one notice, full screen, opened on index. */
@Composable
private fun SystemNotificationImagePreview(images: List<String>, index: Int, onDismiss: () -> Unit) {
    val pager = rememberPagerState(index.coerceIn(0, (images.size - 1).coerceAtLeast(0))) { images.size }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss)) {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                AsyncImage(
                    model = ServerConfig.mediaUrl(images[page]) ?: images[page],
                    contentDescription = "通知图片 ${page + 1}",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Text("${pager.currentPage + 1} / ${images.size}", color = Color.White, modifier = Modifier.align(Alignment.TopCenter).padding(top = 48.dp))
        }
    }
}
