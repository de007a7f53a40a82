/*
 * Uploads a local file straight to an Alibaba Cloud OSS bucket with short-lived credentials from
 * the app's backend, and returns the URL the backend confirms. upload first asks controls.init for
 * a grant, then builds an OSSClient whose credential provider hands out that grant once and
 * afterwards fetches new tokens through controls.refresh. It sends either one PutObject or a
 * parallel multipart upload, then calls controls.complete. awaitOss turns each SDK callback task
 * into a suspending call. Progress stays at or below 0.98 until the backend confirms, and any
 * failure before that asks the backend to abort the task.
 */
package com.telbenex.im.data.repository

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadResult
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.OSSResult
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PartETag
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.alibaba.sdk.android.oss.model.UploadPartRequest
import com.alibaba.sdk.android.oss.model.UploadPartResult
import com.alibaba.sdk.android.oss.signer.SignVersion
import com.telbenex.im.core.network.OssUploadGrant
import com.telbenex.im.core.network.OssUploadInitRequest
import com.telbenex.im.core.network.TelbenexApi
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Each call to upload builds its own OSSClient; only the OkHttpClient and the control-request
 * helper are shared between calls.
 */
internal class OssDirectUploader(
    private val context: Context,
    private val api: TelbenexApi,
) {
    private val controls = OssControlRequests(api)
    /**
     * The client is handed to every OSSClient this instance builds; it allows 120 seconds to write
     * a request body, which covers parts of up to 8 MiB.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    suspend fun upload(
        file: File,
        filename: String,
        type: String,
        mime: String,
        progress: (Float) -> Unit,
    ): String {
        // Directories, missing files and empty files are rejected before any backend call, so no
        // server task exists for them.
        require(file.isFile && file.length() > 0L) { "无法读取文件或文件为空" }
        // Each call sends a fresh 32-character hex identifier made from a random UUID with its
        // hyphens removed.
        val grant = controls.init(OssUploadInitRequest(
            UUID.randomUUID().toString().replace("-", ""),
            filename,
            file.length(),
            uploadType(type),
        ))
        // uploadId stays null for single-request uploads and is passed to the abort call as is;
        // completed stops the catch block from aborting once the backend has confirmed.
        var uploadId: String? = null
        var completed = false
        return try {
            // This check sits inside try, so a non-HTTPS endpoint still leads to an abort of the
            // task that init just created.
            require(grant.endpoint.toHttpUrl().isHttps) { "上传地址必须使用 HTTPS" }
            // The caller's Job is captured so token refreshes running on SDK threads are cancelled
            // along with the upload; without one, a standalone Job is used.
            val ownerJob = currentCoroutineContext()[Job]
            val credentialProvider = object : OSSFederationCredentialProvider() {
                private var first = true
                override fun getFederationToken(): OSSFederationToken {
                    // The first request reuses the init grant with no network call; later requests
                    // block the SDK thread with runBlocking until controls.refresh returns.
                    val current = if (first) grant.also { first = false }
                    else runBlocking(Dispatchers.IO + (ownerJob ?: Job())) { controls.refresh(grant.taskId) }
                    return OSSFederationToken(
                        current.accessKeyId, current.accessKeySecret,
                        current.securityToken, current.expiration,
                    )
                }
            }
            // V4 signing needs the region set at the next step; CRC64 checking is on and the SDK
            // retries a failed request at most twice.
            val config = ClientConfiguration().apply {
                signVersion = SignVersion.V4
                setOkHttpClient(httpClient)
                maxErrorRetry = 2
                setCheckCRC64(true)
                setHttpDnsEnable(false)
            }
            val oss = OSSClient(context, grant.endpoint, credentialProvider, config).apply {
                setRegion(grant.region)
            }
            val metadata = ObjectMetadata().apply { contentType = mime }
            // The one-element array is a mutable cell captured by report, and the lock orders
            // callbacks from parallel parts so reported values only increase.
            val lastProgress = floatArrayOf(0f)
            val progressLock = Any()
            fun report(done: Long, total: Long) {
                if (total <= 0L) return
                synchronized(progressLock) {
                    // Bytes are scaled into 0 to 0.98, leaving the last step for backend
                    // confirmation; for example 50 of 100 bytes gives 0.49.
                    val value = (done.toFloat() / total * 0.98f).coerceIn(0f, 0.98f)
                    if (value > lastProgress[0]) {
                        lastProgress[0] = value
                        progress(value)
                    }
                }
            }
            // The grant's part size is clamped to 1 to 8 MiB, so 20 MiB becomes 8 MiB and 0
            // becomes 1 MiB; a file exactly one part long takes the single PutObject path.
            val partSize = grant.partSize.coerceIn(1L shl 20, 8L shl 20)
            if (file.length() > partSize) {
                val init = awaitOss<InitiateMultipartUploadRequest, InitiateMultipartUploadResult> { callback ->
                    oss.asyncInitMultipartUpload(
                        InitiateMultipartUploadRequest(grant.bucket, grant.objectKey, metadata),
                        callback,
                    )
                }
                // Stored before the parts are sent, so a failing part upload can still pass the id
                // to the abort call.
                uploadId = init.uploadId
                uploadParts(oss, grant, file, partSize, init.uploadId) { done, total ->
                    report(done, total)
                }
            } else {
                val request = PutObjectRequest(grant.bucket, grant.objectKey, file.absolutePath).apply {
                    this.metadata = metadata
                    setProgressCallback { _, current, total -> report(current, total) }
                }
                awaitOss<PutObjectRequest, PutObjectResult> { callback -> oss.asyncPutObject(request, callback) }
            }
            // A backend failure here, or a missing URL, still leads to an abort, because completed
            // is set only afterwards.
            val complete = controls.complete(grant.taskId)
            if (!complete.success || complete.url.isNullOrBlank()) throw IllegalStateException("确认上传结果失败：缺少文件地址")
            completed = true
            progress(1f)
            complete.url
        } catch (error: Throwable) {
            // After confirmation the server task is left alone and the error is passed on
            // unchanged.
            if (completed) throw error
            // Best-effort abort of the server-side task, also when the caller was cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                // The abort is limited to 5 seconds and its own errors are swallowed, so the
                // original error is always the one rethrown.
                withTimeoutOrNull(5_000) { runCatching { api.abortOssUpload(grant.taskId, uploadId) } }
            }
            throw error
        }
    }

    private suspend fun uploadParts(
        oss: OSSClient,
        grant: OssUploadGrant,
        file: File,
        partSize: Long,
        uploadId: String,
        progress: (Long, Long) -> Unit,
    ): CompleteMultipartUploadResult = coroutineScope {
        val size = file.length()
        // Ceiling division: 20 MiB at 8 MiB per part gives 3 parts, the last one 4 MiB long.
        val count = ((size + partSize - 1) / partSize).toInt()
        require(count in 1..10_000) { "文件超过分片上传限制" }
        // Workers take part indices from this shared counter, so each part is read and sent by
        // exactly one worker.
        val nextPart = AtomicInteger(0)
        val etags = arrayOfNulls<PartETag>(count)
        val sentBytes = LongArray(count)
        // At most four workers run, and never more than there are parts.
        val concurrency = minOf(count, grant.parallelism.coerceIn(1, 4))
        List(concurrency) {
            launch(Dispatchers.IO) {
                // Each worker opens its own file handle, so its seeks do not move another worker's
                // position.
                RandomAccessFile(file, "r").use { input ->
                    while (true) {
                        ensureActive()
                        val index = nextPart.getAndIncrement()
                        if (index >= count) break
                        val offset = index.toLong() * partSize
                        // The value fits in an Int because partSize is at most 8 MiB.
                        val partLength = minOf(partSize, size - offset).toInt()
                        val bytes = ByteArray(partLength)
                        input.seek(offset)
                        input.readFully(bytes)
                        // OSS part numbers start at 1, so index 0 is part 1.
                        val request = UploadPartRequest(grant.bucket, grant.objectKey, uploadId, index + 1).apply {
                            partContent = bytes
                            setProgressCallback { _, current, _ ->
                                synchronized(sentBytes) {
                                    // A part's count never drops below what it reported before and
                                    // never exceeds its length, so the summed total never
                                    // overshoots.
                                    sentBytes[index] = maxOf(sentBytes[index], current.coerceAtMost(partLength.toLong()))
                                    progress(sentBytes.sum(), size)
                                }
                            }
                        }
                        val result = awaitOss<UploadPartRequest, UploadPartResult> { callback ->
                            oss.asyncUploadPart(request, callback)
                        }
                        // Tags are stored by index, so the completion list is in part-number order
                        // whichever worker finishes first; a missing client CRC is stored as 0.
                        etags[index] = PartETag(index + 1, result.eTag).apply {
                            setPartSize(partLength.toLong())
                            setCRC64(result.clientCRC ?: 0L)
                        }
                    }
                }
            }
        }.joinAll()
        // If any worker throws, coroutineScope cancels the others and this line is never reached.
        val completed = CompleteMultipartUploadRequest(grant.bucket, grant.objectKey, uploadId, etags.map { checkNotNull(it) })
        awaitOss<CompleteMultipartUploadRequest, CompleteMultipartUploadResult> { callback ->
            oss.asyncCompleteMultipartUpload(completed, callback)
        }
    }

    /**
     * Wraps one SDK async request: success resumes with the result, and failure resumes with an
     * IllegalStateException whose message depends on the OSS error code.
     */
    private suspend fun <Request : OSSRequest, Result : OSSResult> awaitOss(
        start: (OSSCompletedCallback<Request, Result>) -> OSSAsyncTask<Result>,
    ): Result = suspendCancellableCoroutine { cont ->
        val task = start(object : OSSCompletedCallback<Request, Result> {
            override fun onSuccess(request: Request, result: Result) = cont.resume(result)
            override fun onFailure(
                request: Request,
                client: ClientException?,
                service: ServiceException?,
            ) = cont.resumeWithException(IllegalStateException(when (service?.errorCode) {
                "AccessDenied" -> "OSS 上传被拒绝，请检查上传权限"
                "SecurityTokenExpired", "InvalidSecurityToken" -> "上传凭证已失效，请点击重试"
                // A null service exception means the request failed on the client side, so it is
                // reported as a network error.
                null -> "网络上传失败，请检查网络后重试"
                else -> "OSS 上传失败（${service.errorCode}）"
            }))
        })
        // Cancelling the awaiting coroutine also cancels the SDK task.
        cont.invokeOnCancellation { task.cancel() }
    }

    companion object {
        /**
         * Maps the caller's type to the type sent to the backend; moment-cover shares moment, and
         * any other value is rejected.
         */
        internal fun uploadType(type: String) = when (type) {
            "image", "video", "voice", "file", "avatar", "complaint", "moment" -> type
            "moment-cover" -> "moment"
            else -> throw IllegalArgumentException("不支持的上传类型")
        }
    }
}
