package com.telbenex.im.feature.call

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.domain.model.RecentCall
import com.telbenex.im.ui.components.TelbenexAlertDialog
import com.telbenex.im.ui.components.TelbenexBackTopBar
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 通话记录页：展示本机缓存的通话记录，支持筛选、查看详情与删除。
 *
 * 删除只处理确认时的记录快照，操作期间新产生的记录会保留。
 */
@Composable
fun RecentCallsScreen(
    onBack: () -> Unit,
    onOpenChat: (Long, String) -> Unit,
    onOpenPerson: (Long) -> Unit,
    onCall: (RecentCall) -> Unit,
    model: RecentCallsViewModel = viewModel(),
) {
    val calls by model.calls.collectAsState()
    val error by model.error.collectAsState()
    val busy by model.busy.collectAsState()
    val friends by model.friends.collectAsState()
    val callState by model.callState.collectAsState()
    var query by remember { mutableStateOf("") }
    var missedOnly by remember { mutableStateOf(false) }
    var renderedCount by remember { mutableIntStateOf(50) }
    var detail by remember { mutableStateOf<RecentCall?>(null) }
    var destructive by remember { mutableStateOf<List<String>?>(null) }
    val filtered = remember(calls, query, missedOnly) {
        filterRecentCalls(calls = calls, query = query, missedOnlyFilter = missedOnly)
    }
    val listState = rememberLazyListState()
    // Jump back to the top whenever the filter changes, so a new result set is not shown from an
    // old scroll offset.
    LaunchedEffect(query, missedOnly) {
        listState.scrollToItem(0)
    }
    // Keep the open detail in sync with the latest list; drop it if the record is gone.
    LaunchedEffect(calls) {
        detail = detail?.let { current -> calls.firstOrNull { it.id == current.id } }
    }
    // Built once, so it keeps the locale from the first composition.
    val dateFormat = remember { SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()) }
    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "最近通话",
                onBack = onBack,
                actions = recentCallsTopBarActions(calls = calls, destructive = { destructive = it }, busy = busy),
            )
        },
    ) { padding ->
        RecentCallsContent(padding, model, filtered, listState, dateFormat, friends, onCall, callState, busy, query, { query = it }, renderedCount, { renderedCount = it }, missedOnly, { missedOnly = it }, error, { detail = it })
    }
    // Every action except delete clears detail before acting, so the sheet never stays over the
    // next screen. Delete closes it only from remove's callback.
    detail?.let { call ->
        val headline = friends.firstOrNull { it.userId == call.peerUid }?.avatar
        RecentCallDetailSheet(
            call = call, avatarUrl = headline, busy = busy, canStartCall = !callState.active && !busy,
            onDismiss = { detail = null },
            onAudioCall = { detail = null; onCall(call.copy(isVideo = false)) },
            onVideoCall = { detail = null; onCall(call.copy(isVideo = true)) },
            onOpenChat = { detail = null; onOpenChat(call.peerUid, call.peerName) },
            onOpenPerson = { detail = null; onOpenPerson(call.peerUid) },
            onDelete = { model.remove(listOf(call.id)) { detail = null } },
        )
    }
    // Holds the id snapshot taken when the dialog opened, so only those records are removed and
    // any newer ones stay. While busy, outside taps and cancel are ignored, and the dialog closes
    // only through remove's callback.
    destructive?.let { ids ->
        TelbenexAlertDialog(
            onDismissRequest = { if (!busy) destructive = null },
            title = {},
            text = { Text("删除当前 ${ids.size} 条本机通话记录，不影响聊天消息。操作期间新产生的记录会保留。") },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = { model.remove(ids) { destructive = null } },
                ) {}
            },
            dismissButton = { TextButton(onClick = { destructive = null }, enabled = !busy) {} },
        )
    }
}
