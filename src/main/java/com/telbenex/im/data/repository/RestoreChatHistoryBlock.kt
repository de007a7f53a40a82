/*
 * Restores chat history from the newest cloud backup. It first fetches the backup's metadata to
 * find its URL, then downloads the file, hands the text to restoreBackupJson, and finally tells
 * LocalDatabaseObserver that local data has been reloaded. The onProgress callback receives the
 * fractions 0.08, 0.35, 0.65 and 1 along with a status message.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonElement
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.data.local.LocalDatabaseObserver
import kotlin.coroutines.cancellation.CancellationException

/**
 * Every failure but cancellation, including the messages thrown below, comes back as
 * Result.failure instead of propagating.
 */
internal suspend fun GeneralSettingsRepository.restoreChatHistoryBlock(
            uid: Long,
            onProgress: (Float, String) -> Unit,
        ): Result<String> =
            runCatching {
                // A uid of zero or less is rejected before any network request is made.
                if (uid <= 0L) throw IllegalArgumentException("请先登录后再恢复")
                onProgress(0.08f, "正在获取云端备份")
                val latest = api.latestBackup()
                val latestBody = latest.body()
                // The server's displayMessage is used when a body exists; otherwise the generic
                // message is.
                if (!latest.isSuccessful || latestBody == null || !latestBody.isSuccess) {
                    throw IllegalArgumentException(latestBody?.displayMessage ?: "获取备份失败")
                }
                // The URL is read from the "backupUrl" key, then from "url". If data is not an
                // object, or neither key is set, the result is an empty string.
                val backupUrl =
                    latestBody.data
                        ?.takeIf(JsonElement::isJsonObject)
                        ?.asJsonObject
                        ?.let { data -> data.stringOrNull("backupUrl", "url") }
                        .orEmpty()
                if (backupUrl.isBlank()) throw IllegalArgumentException("没有找到可恢复的备份")

                onProgress(0.35f, "正在下载备份")
                val downloaded = api.downloadBackup(backupUrl)
                if (!downloaded.isSuccessful)
                    throw IllegalArgumentException("备份下载失败")
                // The whole backup is read into memory as one string.
                val body = downloaded.body()?.string().orEmpty()
                if (body.isBlank()) throw IllegalArgumentException("备份文件为空")
                onProgress(0.65f, "正在写回本地数据")
                // If this throws, observers are not notified and progress stays at 0.65.
                restoreBackupJson(body)
                LocalDatabaseObserver.notifyReloaded()
                onProgress(1f, "恢复完成")
                "恢复成功"
            }.onFailure { if (it is CancellationException) throw it }
