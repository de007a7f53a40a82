/*
 * Bottom sheet for one recent call: the peer's avatar, names, call detail and full date over a
 * list of action rows. It holds no state, and no row calls onDismiss, so each callback decides
 * whether the sheet goes away. Only canStartCall and busy change which rows appear or act.
 */
package com.telbenex.im.feature.call

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.RecentCall
import com.telbenex.im.ui.components.TelbenexActionRow
import com.telbenex.im.ui.components.TelbenexAvatar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Detail of one call with its actions. The call rows show only when a new call may start, and
 * delete is ignored while the list is busy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RecentCallDetailSheet(
    call: RecentCall,
    avatarUrl: String?,
    busy: Boolean,
    canStartCall: Boolean,
    onDismiss: () -> Unit,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenPerson: () -> Unit,
    onDelete: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surface) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            TelbenexAvatar(avatarUrl, Modifier.size(48.dp), call.peerName)
            Spacer(Modifier.width(12.dp))
            Column {
                RecentCallPeerText(call)
                RecentCallDetailText(call)
                // Full date and time, where the list row shows only hour and minute.
                Text(
                    SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date(call.timestamp)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (canStartCall) {
            TelbenexActionRow(Icons.Filled.Call, "语音通话", onAudioCall)
            TelbenexActionRow(Icons.Filled.Videocam, "视频通话", onVideoCall)
        }
        // Messaging and profile rows appear whatever canStartCall and busy are.
        TelbenexActionRow(Icons.Filled.Chat, "发消息", onOpenChat)
        TelbenexActionRow(Icons.Filled.Person, "查看资料", onOpenPerson)
        TelbenexActionRow(Icons.Filled.Delete, "删除记录", { if (!busy) onDelete() }, MaterialTheme.colorScheme.error)
        // A padded Spacer leaves 24dp of empty space below the last row.
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}
