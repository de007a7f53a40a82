package com.telbenex.im.feature.chat

import android.content.Context
import android.net.Uri
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Message
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

private fun ChatRoomViewModel.markUploadFailed(message: String) {
    _state.update { current -> current.copy(error = message) }
}

private suspend fun ChatRoomViewModel.uploadUris(
    uris: List<Uri>,
    msgType: String,
    context: Context,
    uploadType: String,
    firstReplyTo: Message?,
    firstBurnAfterSeconds: Int,
) {
    var failed = false
    // Cancellation is rethrown; any other exception shows a generic error and returns before the
    // per-type message.
    try {
        for ((index, uri) in uris.withIndex()) {
            // Stops quietly for images once the signed-in uid differs from localStateOwner.
            if (msgType == "image" && AppContainer.sessionManager.uid != localStateOwner) return
            // Only the first item carries the reply and burn timer.
            val replyTo = firstReplyTo.takeIf { index == 0 }
            val burnAfterSeconds = if (index == 0) firstBurnAfterSeconds else 0
            val result = uploadAndSendOnce(context, uri, uploadType, msgType, replyTo, burnAfterSeconds)
            if (result.isFailure) {
                failed = true
                // The first failure ends the batch; later uris are not sent.
                break
            }
        }
    } catch (error: CancellationException) { throw error } catch (_: Exception) {
        markUploadFailed("发送失败，请稍后重试")
        return
    }
    if (failed) markUploadFailed(
        if (msgType == "image") "图片发送失败，点击图片重试" else "发送失败，请稍后重试"
    )
}
