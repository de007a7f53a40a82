/*
 * Repeats burn-deadline checks for one account until cancelled, logging ordinary failures and
 * retrying.
 */
package com.telbenex.im.core.di

import com.telbenex.im.core.log.AppFileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun watchBurnDeadlinesForever(accountId: Long) {
    // A uid of 0 or below means no logged-in account, so no loop runs.
    if (accountId <= 0) return
    while (true) {
        try {
            AppContainer.messageMutations.watchBurnDeadlines(accountId)
        } catch (error: CancellationException) {
            // 真实切号会取消旧循环；异常必须继续外抛，否则协程无法正常停止。
            throw error
        } catch (error: Exception) {
            // 临时存储错误不应永久停止长期驻留进程的阅后即焚清理。
            AppFileLogger.w("BurnMessages", "到期消息清理失败，稍后重试", error)
        }
        // Waits one second between passes, whether the check returned or threw.
        delay(1_000)
    }
}
