package com.telbenex.im.feature.moments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telbenex.im.core.session.MomentsNoticeStore
import com.telbenex.im.domain.model.MomentNotify
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.theme.telegramBlue

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun MomentNotifyScreen(
    onBack: () -> Unit,
    onOpenUser: (Long, String) -> Unit = { _, _ -> },
    onOpenComment: (Long, Long) -> Unit = { _, _ -> },
    viewModel: MomentNotifyViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    // Also fires on first entry, so the list is loaded every time the screen becomes visible.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh(markRead = true)
    }
    val updates by MomentsNoticeStore.updates.collectAsState()
    // This runs again each time the store emits, but it refreshes only while the store still
    // reports unread notices.
    LaunchedEffect(updates) {
        if (MomentsNoticeStore.hasUnread.value) {
            viewModel.refresh(markRead = true)
        }
    }
    val context = LocalContext.current
    // Keyed on the message, so clearing it after showing lets the same text be shown again later.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        AppMessages.show(context, message)
        viewModel.consumeMessage()
    }
    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "朋友圈消息",
                onBack = onBack,
                actions = {
                    TextButton(
                        onClick = { viewModel.refresh(markRead = true) },
                        enabled = !state.loading,
                    ) { Text("刷新") }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding),
        ) {
            when {
                // The spinner replaces the content only while the list is empty, so a refresh with
                // items already loaded keeps them on screen.
                state.loading && state.items.isEmpty() -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                state.items.isEmpty() -> Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A load error takes the place of the empty-state text, and the retry button
                    // appears only in that case.
                    Text(
                        text = state.loadError ?: "暂无消息",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (state.loadError != null) {
                        TextButton(onClick = { viewModel.refresh(markRead = true) }) { Text("重试") }
                    }
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keys must be unique across all loaded pages; Compose throws if two items
                    // share an id.
                    items(state.items, key = { it.id }) { notify ->
                        NotifyItemRow(
                            notify = notify,
                            onClick = {
                                if (notify.type == "opened") {
                                    // "opened" notifications lead to the sender's profile; every
                                    // other type opens the comment on its moment.
                                    onOpenUser(notify.fromUid, notify.fromName)
                                } else {
                                    // A notice without a comment (a like) has no comment to open.
                                    MomentNotifyOpenItemAction(notify, onOpenComment, onOpenUser)()
                                }
                            },
                        )
                    }
                    // The footer row is always appended after the items, including when nothing
                    // more can be loaded.
                    item {
                        NotifyLoadMoreRow(
                            canLoadMore = !state.nextCursor.isNullOrBlank(),
                            loading = state.loadingMore,
                            onClick = { viewModel.loadMore() },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun NotifyItemRow(
    notify: MomentNotify,
    onClick: () -> Unit,
) {
    // The server's default comment wording is replaced by the local fallback text.
    val actionText = notify.action
        ?.takeIf { !(notify.type == "comment" && it == "评论了你") }
        ?.takeIf { it.isNotBlank() }
        ?: fallbackAction(notify.type)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            TelbenexAvatar(
                title = notify.fromName,
                avatarUrl = notify.fromAvatar,
                modifier = Modifier.size(44.dp),
            )
            // The unread dot overlays the avatar's top-right corner.
            if (!notify.isRead) {
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .align(Alignment.TopEnd)
                        .clip(CircleShape)
                        .background(Color(0xFFE53935)),
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false the name shrinks and ellipsizes first, leaving the action text
                // whole; the time takes the remaining width.
                Text(
                    text = notify.fromName,
                    modifier = Modifier.weight(1f, fill = false),
                    color = telegramBlue,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = " $actionText",
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = formatNotifyTime(notify.timeMs),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            notify.commentText
                ?.takeIf { it.isNotBlank() }
                ?.let { text ->
                    Text(
                        text = text,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // A blank preview is shown as an image-only moment.
                Text(
                    text = notify.momentPreview.ifBlank { "图片动态" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    HorizontalDivider(
        thickness = 0.7.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

@Composable
private fun NotifyLoadMoreRow(
    canLoadMore: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Loading is checked first so the button is hidden while a page is in flight, which keeps
        // a second tap from starting another load.
        when {
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp,
            )
            canLoadMore -> Button(onClick = onClick) { Text("加载更多") }
            else -> Text(
                text = "没有更多了",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Used when the server action is null or blank, or is the default comment wording.
 */
private fun fallbackAction(type: String): String = when (type) {
    "like" -> "赞了你"
    "reply" -> "回复了你的评论"
    "comment" -> "有新互动"
    else -> "与你互动"
}

internal fun formatNotifyTime(raw: Long): String {
    // A zero or negative timestamp is treated as missing and renders as an empty string rather
    // than a date.
    if (raw <= 0L) return ""
    // Values below 10^10 are taken as seconds rather than milliseconds.
    val millis = if (raw < 10_000_000_000L) raw * 1000 else raw
    // A timestamp in the future gives a negative diff, which matches none of the relative ranges
    // and falls through to the absolute date. For example, 1_700_000_000 is read as seconds and
    // becomes 1_700_000_000_000 ms.
    val diff = System.currentTimeMillis() - millis
    val min = 60_000L
    val hour = 60 * min
    val day = 24 * hour
    return when {
        // Each bucket floors the value: a diff of 90_000 ms shows "1分钟前", and 6.9 days shows
        // "6天前". From seven days on, the date format has no year.
        diff in 0..<min -> "刚刚"
        diff in min..<hour -> "${diff / min}分钟前"
        diff in hour..<day -> "${diff / hour}小时前"
        diff in day..<7 * day -> "${diff / day}天前"
        else -> SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
    }
}
