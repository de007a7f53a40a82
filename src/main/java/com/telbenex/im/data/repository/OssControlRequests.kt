/*
 * Runs the three upload control calls (init, refresh and complete) through one retry helper that
 * turns an ApiResult response into its data. Each call passes its own failure message, which
 * becomes the exception text.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.core.network.ApiResult
import com.telbenex.im.core.network.OssUploadComplete
import com.telbenex.im.core.network.OssUploadGrant
import com.telbenex.im.core.network.OssUploadInitRequest
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.network.requireData
import java.io.IOException
import kotlinx.coroutines.delay
import retrofit2.Response

internal class OssControlRequests(private val api: TelbenexApi) {
    suspend fun init(initRequest: OssUploadInitRequest): OssUploadGrant =
        request("准备上传失败") { api.initOssUpload(initRequest) }

    suspend fun refresh(taskId: String): OssUploadGrant =
        request("刷新上传失败") { api.refreshOssCredentials(taskId) }

    suspend fun complete(taskId: String): OssUploadComplete =
        request("确认上传失败") { api.completeOssUpload(taskId) }

    // Up to three attempts; transient HTTP statuses and I/O failures are retried after a short delay.
    private suspend fun <T> request(message: String, call: suspend () -> Response<ApiResult<T>>): T {
        repeat(3) { attempt ->
            try {
                val response = call()
                // Any status outside the transient set, success or not, ends the loop here, and
                // requireData decides between data and failure.
                if (response.code() !in transientStatuses) return response.requireData(message)
                // The unread error body is closed before the next try.
                response.errorBody()?.close()
                if (attempt == 2) error("$message，网络暂时不稳定，请重试")
            } catch (exception: IOException) {
                // Only IOException is retried. Other exceptions, including those from requireData,
                // leave at once.
                if (attempt == 2) throw IllegalStateException("$message，网络连接超时或中断，请重试")
            }
            // Waits 600 ms after the first failure and 1,800 ms after the second, so a failing
            // call waits about 2.4 s in total before the last error.
            delay(if (attempt == 0) 600 else 1_800)
        }
        error(message)
    }

    private companion object {
        val transientStatuses = setOf(408, 500, 502, 503, 504, 520, 521, 522, 523, 524)
    }
}
