/*
 * Builds the recent-calls screen body as a content lambda that takes padding. Top to bottom it
 * shows a search field, a progress bar while busy, a note during an active call, an all/missed tab
 * row, error feedback, an empty-state message and a lazy list of calls grouped by day. Calls
 * arrive already filtered; this code only cuts them to the limit and groups them. Query, limit,
 * missed flag and detail selection are mutable states handed to child composables, and this body
 * reads them back when it recomposes.
 */
package com.telbenex.im.feature.call

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telbenex.im.core.rtc.CallUiState
import com.telbenex.im.domain.model.RecentCall
import com.telbenex.im.domain.model.User
import com.telbenex.im.ui.feedback.MessageEffect

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Returns a composable slot instead of emitting UI, so the caller decides where the padded content
 * goes.
 */
@Composable
internal fun RecentCallScreenContent(
    model: RecentCallsViewModel,
    filtered: List<RecentCall>,
    listState: LazyListState,
    format: SimpleDateFormat,
    friendsState: State<List<User>>,
    onCall: (RecentCall) -> Unit,
    callStateState: State<CallUiState>,
    busyState: State<Boolean>,
    queryState: MutableState<String>,
    limitState: MutableIntState,
    missedState: MutableState<Boolean>,
    errorState: State<String?>,
    detailState: MutableState<RecentCall?>
): @Composable (PaddingValues) -> Unit = { padding: PaddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
                RecentCallsSearchField(query = queryState, limit = limitState)
            }
            if (busyState.value) { androidx.compose.material3.LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (callStateState.value.active) { Text("正在通话，结束后可回拨", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp)) }
            // The missed flag picks the tab: true gives index 1, false gives 0, and that one index
            // drives both the tab row and its indicator.
            val selectedTab = if (missedState.value) 1 else 0
            TabRow(
                selectedTabIndex = selectedTab,
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.primary,
                tabs = { RecentCallsTabs(tabIndex = selectedTab, missed = missedState, limit = limitState) },
                indicator = { positions -> RecentCallsTabIndicator(positions, selectedTab) },
                divider = {}
            )
            MessageEffect(errorState.value, model.dismissErrorAction())
            // A non-blank query takes priority over the missed tab for the message, and the list
            // below still renders with only its footer.
            if (filtered.isEmpty()) Text(text = if (queryState.value.isNotBlank()) "没有找到该联系人的通话记录" else if (missedState.value) "暂无未接来电" else "暂无通话记录", modifier = Modifier.padding(24.dp))
            LazyColumn(modifier = Modifier.weight(1f), state = listState) {
                // Paging comes before grouping: with 120 filtered calls and a limit of 50, only
                // the first 50 are grouped, so one day can be split across the limit.
                val visibleCalls = filtered.take(limitState.intValue)
                // Calls are shown under one header per formatted day
                val grouped = visibleCalls.groupBy { format.format(Date(it.timestamp)) }
                // groupBy keeps days in first-seen order, so headers follow the order of the
                // filtered list, and the "day:" prefix keeps header keys apart from call-id keys.
                grouped.forEach { (day, daysCalls) ->
                    item(key = "day:$day") { RecentCallsDayHeader(day = day, format = format) }
                    // Call ids serve as lazy-list keys, so they must be unique across all visible
                    // calls.
                    items(daysCalls.size, key = { daysCalls[it].id }) { index -> CallItem(call = daysCalls[index], detailState = detailState, friendsState = friendsState, onCall = onCall, callStateState = callStateState, busyState = busyState) }
                }
                // The footer gets the full filtered list, not the visible slice, so it can weigh
                // the total against the current limit.
                item { CallFooter(filtered = filtered, limitState = limitState) }
            }
        }
    }
