/*
 * Shows a confirmation dialog for the pending shared draft in IncomingShareStore. Dismiss and
 * cancel clear the draft, while confirm clears it with a true flag and asks the view model to send
 * it.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.share.IncomingShare
import com.telbenex.im.core.share.IncomingShareStore
import com.telbenex.im.ui.components.TelbenexAlertDialog

@Composable
fun IncomingSharePreview(conversationId: Long, title: String, model: ChatRoomViewModel) {
    // Returns early, drawing nothing, when there is no draft or it was picked for another
    // conversation or another logged-in uid.
    val share = IncomingShareStore.draft.collectAsState().value?.takeIf {
        it.selectedConversationId == conversationId && it.selectedForUid == AppContainer.sessionManager.uid
    } ?: return
    // Captured here because the click handler runs outside composition and cannot read
    // LocalContext.
    val context = LocalContext.current
    TelbenexAlertDialog(
        onDismissRequest = { IncomingShareStore.clear(share.id) },
        title = { Text("发送给 $title") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                if (share.text.isNotBlank()) Text(share.text)
                // Image MIME types get a 140dp thumbnail above the name, and every attachment
                // shows its name.
                share.attachments.forEach { item ->
                    if (item.mimeType.startsWith("image/")) AsyncImage(item.uri, item.name, Modifier.fillMaxWidth().height(140.dp))
                    Text(item.name, modifier = Modifier.padding(vertical = 6.dp))
                }
            }
        },
        confirmButton = {
            TextButton({
                // Clearing first removes the draft from the store, so this preview stops showing
                // before sending starts.
                IncomingShareStore.clear(share.id, true)
                model.sendShared(context, share)
            }) { Text("发送") }
        },
        dismissButton = { TextButton({ IncomingShareStore.clear(share.id) }) { Text("取消") } },
    )
}
