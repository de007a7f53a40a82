/*
 * Renders the recent-calls list with a search query, a missed-only toggle and a limit, and
 * overlays a detail sheet and a delete confirmation dialog. The view model's flows are collected
 * as state and filtered locally, and the state holders are passed to the top bar and content
 * pieces. Those pieces receive the mutable query, limit, missed, detail and pending-delete
 * holders. Setting the detail or pending-delete state opens the matching overlay. Each callback
 * clears that state before navigating, or in the completion callback passed to remove.
 */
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
    // The screen's pieces take the state holders themselves, so each is kept next to its value.
    val callsState = model.calls.collectAsState()
    val errorState = model.error.collectAsState()
    val busyState = model.busy.collectAsState()
    val friendsState = model.friends.collectAsState()
    val callStateState = model.callState.collectAsState()
    val queryState = remember { mutableStateOf("") }
    val missedState = remember { mutableStateOf(false) }
    // Starts at 50. This function only passes it to the content; the local filter below does not
    // use it.
    val limitState = remember { mutableIntStateOf(50) }
    val detailState = remember { mutableStateOf<RecentCall?>(null) }
    // Null hides the delete dialog. A non-null value is the list of record ids that confirming
    // will delete, fixed at the moment it is set.
    val destructiveState = remember { mutableStateOf<List<String>?>(null) }
    val calls by callsState
    val busy by busyState
    val friends by friendsState
    val callState by callStateState
    val query by queryState
    val missedOnly by missedState
    var detail by detailState
    var destructive by destructiveState
    // Recomputed only when calls, query or missedOnly change, so other recompositions reuse the
    // filtered list.
    val filtered = remember(calls, query, missedOnly) {
        filterRecentCalls(calls = calls, query = query, missedOnly = missedOnly)
    }
    val listState = rememberLazyListState()
    // Runs on first composition and whenever the query or missed toggle changes. Jumping to item 0
    // keeps a shorter filtered list from leaving the viewport past its end.
    LaunchedEffect(query, missedOnly) {
        listState.scrollToItem(0)
    }
    // Keep the open detail in sync with the latest list; drop it if the record is gone.
    LaunchedEffect(calls) {
        detail = detail?.let { current -> calls.firstOrNull { it.id == current.id } }
    }
    // Remembered so the formatter is built once; the locale is the one current at first
    // composition.
    val dateFormat = remember { SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()) }
    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "最近通话",
                onBack = onBack,
                actions = { RecentCallsTopBarActions(calls = callsState, clear = destructiveState, busy = busyState) },
            )
        },
        content = RecentCallScreenContent(model, filtered, listState, dateFormat, friendsState, onCall, callStateState, busyState, queryState, limitState, missedState, errorState, detailState),
    )
    detail?.let { call ->
        val headline = friends.firstOrNull { it.userId == call.peerUid }?.avatar
        // Calls can start only while no call is active and no operation is busy. Delete keeps the
        // sheet open until remove runs its callback, which then clears detail.
        RecentCallDetailSheet(
            call = call, avatarUrl = headline, busy = busy, canStartCall = !callState.active && !busy,
            onDismiss = { detail = null },
            onAudioCall = { detail = null; onCall(call.copy(video = false)) },
            onVideoCall = { detail = null; onCall(call.copy(video = true)) },
            onOpenChat = { detail = null; onOpenChat(call.peerUid, call.peerName) },
            onOpenPerson = { detail = null; onOpenPerson(call.peerUid) },
            onDelete = { model.remove(listOf(call.id)) { detail = null } },
        )
    }
    // While busy, outside dismissal does nothing and both buttons are disabled. The dialog then
    // stays until the remove callback resets destructive to null.
    destructive?.let { ids ->
        TelbenexAlertDialog(
            onDismissRequest = { if (!busy) destructive = null },
            title = {},
            text = { Text("删除当前 ${ids.size} 条本机通话记录，不影响聊天消息。操作期间新产生的记录会保留。") },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = { model.remove(ids) { destructive = null } },
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { destructive = null }, enabled = !busy) { Text("取消") } },
        )
    }
}
