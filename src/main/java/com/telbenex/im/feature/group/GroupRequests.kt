/*
 * Launches a coroutine for a group-screen request. Cancellation is rethrown so the scope can still
 * stop the request. Any other exception is logged and turned into a user-facing message, with a
 * generic fallback, which is passed to onError.
 */
package com.telbenex.im.feature.group

import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.ui.feedback.UserMessageText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun kotlinx.coroutines.CoroutineScope.launchGroupRequest(
    onError: (String) -> Unit,
    block: suspend CoroutineScope.() -> Unit,
): Job = launch {
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        AppFileLogger.w("GroupRequest", "Group page request failed", error)
        onError(UserMessageText.normalize(error.message, "操作失败，请稍后重试"))
    }
}
