/*
 * Sends an incoming share into this chat, first the text and then each attachment uploaded one by
 * one. A failed send doesn't stop the loop; it sets a user-facing error in state instead.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.share.IncomingShare
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import java.io.File

internal suspend fun ChatRoomViewModel.sendSharedContent(
    draft: IncomingShare,
    appContext: Context,
) {
    if (draft.text.isNotBlank()) {
        try {
            if (isGroup) repository.sendGroupText(convId, draft.text)
            else repository.sendText(convId, targetId, draft.text)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            _state.update { it.copy(error = "文字发送失败，请重试") }
        }
    }
    draft.attachments.forEach { uri ->
        // Stop sending once the signed-in account no longer matches the one the share was made for.
        if (draft.selectedForUid != AppContainer.sessionManager.uid) return
        // Chooses the upload kind from the MIME prefix; for example, image/png gives image and
        // application/pdf gives file.
        val type = when {
            uri.mimeType.startsWith("image/") -> "image"
            uri.mimeType.startsWith("video/") -> "video"
            else -> "file"
        }
        // Reads the burn time again for each attachment, so a change during the loop applies to
        // later files.
        val result = uploadAndSendOnce(
            appContext,
            uri.uri,
            type,
            type,
            null,
            _state.value.burnSeconds,
        )
        // Deletes only local file URIs, and only after a successful send; a failed send keeps the
        // file.
        if (result.isSuccess && uri.uri.scheme == "file") File(uri.uri.path.orEmpty()).delete()
        if (result.isFailure) {
            _state.update { it.copy(error = "部分内容发送失败，请查看对应消息") }
        }
    }
}
