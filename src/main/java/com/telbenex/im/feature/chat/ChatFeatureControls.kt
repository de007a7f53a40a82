/*
 * Shows a delete confirmation for a set of messages and runs the deletion once it is confirmed. A
 * second helper turns a message into a short preview string. On confirm, a coroutine deletes
 * remote messages before local ones and reports any failure back to the dialog as error text.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.network.ChatFeatureException
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.localOnly
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.UUID
import java.util.concurrent.CancellationException

@Composable
internal fun MessageDeleteDialog(
    messages: List<Message>,
    showAll: Boolean,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Blocks a second confirm while a request is in flight; the finally block resets it after
    // success or failure.
    var isDeleting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // One request id per deletion scope, reused on retries
    val requestIds = remember { mutableMapOf<Boolean, String>() }
    val currentUid = AppContainer.sessionManager.uid
    // Local-only messages go through deleteLocal with no request id; the rest are deleted
    // remotely with the chosen scope.
    val local = messages.filter { it.localOnly() }
    val remote = messages.filterNot { it.localOnly() }
    MessageDeleteConfirmation(
        messages = messages,
        showAll = showAll,
        enabled = enabled,
        currentUid = currentUid,
        isDeleting = isDeleting,
        error = error,
        onDismiss = onDismiss,
        onConfirm = { all: Boolean ->
            if (!isDeleting) {
                isDeleting = true
                error = null
                // Example: a failed confirm with all = true, then another with all = true, reuses
                // the same id, while switching to all = false draws a fresh one.
                val requestId = requestIds.getOrPut(all) { UUID.randomUUID().toString() }
                scope.launch {
                    try {
                        if (remote.isNotEmpty()) {
                            // Remote deletion runs first; if it throws, local messages stay
                            // untouched and onDeleted is not called.
                            AppContainer.messageMutations.delete(remote, all, requestId)
                        }
                        if (local.isNotEmpty()) {
                            AppContainer.messageMutations.deleteLocal(local)
                        }
                        onDeleted()
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the scope ends the coroutine rather than
                        // showing an error.
                        throw e
                    } catch (e: Exception) {
                        // Takes the status from HTTP errors or ChatFeatureException; any other
                        // exception gives null.
                        val code = when (e) {
                            is HttpException -> e.code()
                            is ChatFeatureException -> e.code
                            else -> null
                        }
                        // 403 and 404 map to fixed texts; other codes show the exception message,
                        // or a generic retry text when it is null.
                        error = when (code) {
                            403 -> "没有删除所选消息的权限，消息已保留"
                            404 -> "部分消息尚未归档或已失效，无法完成此范围的删除"
                            else -> e.message ?: "删除失败，请重试"
                        }
                    } finally {
                        isDeleting = false
                    }
                }
            }
        }
    )
}

/**
 * Media types get a fixed bracketed label, files add their file name, and any other type falls
 * back to the message text.
 */
fun Message.previewText(): String = when (msgType) {
    "sticker" -> "[贴纸]"
    "image" -> "[图片]"
    "video" -> "[视频]"
    "audio", "voice" -> "[语音]"
    "file" -> "[文件] ${fileName()}"
    else -> contentText()
}
