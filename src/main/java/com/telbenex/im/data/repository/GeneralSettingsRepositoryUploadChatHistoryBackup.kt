/*
 * Serializes the exported chat history to a JSON file in the cache directory, uploads it as the
 * multipart part "file", and reports progress at fixed fractions. Failures come back inside the
 * Result, except cancellation, which is rethrown so the coroutine still cancels.
 */
package com.telbenex.im.data.repository

import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Charsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun GeneralSettingsRepository.uploadChatHistoryBackup(
    uid: Long,
    onProgress: (Float, String) -> Unit,
) = runCatching {
        require(uid > 0) { "请先登录后再备份" }
        onProgress(0.08f, "正在导出聊天记录")
        val payload = exportBackupJson()
        val file = File(appContext.cacheDir, "im_backup.json")
        file.writeText(gson.toJson(payload), Charsets.UTF_8)
        onProgress(0.55f, "正在上传云端备份")
        val body = file.asRequestBody("application/json".toMediaType())
        val part = MultipartBody.Part.createFormData("file", "im_backup.json", body)
        val response = try {
            api.uploadBackup(part)
        } finally {
            // Runs in finally, so the temporary file is removed even when the upload throws.
            file.delete()
        }
        // Success needs both an HTTP success and a body flag of true. A null body counts as
        // failure.
        if (!response.isSuccessful || response.body()?.isSuccess != true) {
            throw IllegalArgumentException(response.body()?.displayMessage ?: "备份上传失败")
        }
        onProgress(1f, "备份完成")
        "备份成功"
    }.onFailure { if (it is CancellationException) throw it }
