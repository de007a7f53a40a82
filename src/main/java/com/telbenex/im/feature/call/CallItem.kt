/*
 * One row of the recent-call list. It reads the friends list, call state and busy flag from State
 * holders the list passes in. A tap on the row runs the select action built from the shared detail
 * state, and the trailing button hands the call to onCall.
 */
package com.telbenex.im.feature.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.core.rtc.CallUiState
import com.telbenex.im.domain.model.RecentCall
import com.telbenex.im.domain.model.User
import com.telbenex.im.ui.components.TelbenexAvatar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One call row: tapping it opens the detail sheet, the trailing button calls back with the same
 * media. Calling back is off while a call is active or the list is busy.
 */
@Composable
internal fun CallItem(
    call: RecentCall,
    detailState: MutableState<RecentCall?>,
    friendsState: State<List<User>>,
    onCall: (RecentCall) -> Unit,
    callStateState: State<CallUiState>,
    busyState: State<Boolean>,
) {
    // The avatar comes from a linear search of the friends list by peer id. A peer who is not a
    // friend gets a null URL, so only the peer name reaches the avatar.
    val avatar = friendsState.value.firstOrNull { it.userId == call.peerUid }?.avatar
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = recentCallSelectAction(detailState, call))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TelbenexAvatar(avatar, Modifier.size(40.dp), call.peerName)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            RecentCallPeerText(call)
            RecentCallDetailText(call)
        }
        // Only hour and minute are shown, in 24-hour form; the detail sheet adds the date. The
        // formatter is created again on each recomposition.
        Text(
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(call.timestamp)),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Both State values are read here, so this row recomposes when they change: the button
        // re-enables once no call is active and the list is no longer busy.
        IconButton(
            onClick = { onCall(call) },
            enabled = !callStateState.value.active && !busyState.value,
        ) {
            Icon(if (call.video) Icons.Filled.Videocam else Icons.Filled.Call, contentDescription = "回拨")
        }
    }
}
