/*
 * Keeps chat videos on disk, one file per owner and URL, and returns CachedVideo leases that hold
 * LocalCacheStorage's protection on that file until the caller closes them. acquireExisting only
 * looks for a cached file. acquire downloads the file when it is missing, either through a
 * supplied media3 DataSource factory or through OkHttp, and holds one of 32 mutexes chosen by file
 * path while it works. Both run on the IO dispatcher and record an access on success. If a step
 * throws after the lease exists, they close it and rethrow, so callers own only the leases that
 * are returned.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import com.telbenex.im.data.repository.LocalCacheStorage
import java.net.HttpURLConnection
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** The one video cache of the chat's player; downloads of one URL are shared through it. */
internal val chatVideoCache = VideoMediaCache()

// A name of the URL's own: the gallery save takes a video of the same name as already saved.
private fun videoFileName(url: String) = "video_${UUID.nameUUIDFromBytes(url.toByteArray())}.mp4"

/**
 * The OkHttp client is used only when acquire gets no DataSource factory; the gates array is the
 * state shared between calls.
 */
class VideoMediaCache(
    private val client: OkHttpClient = OkHttpClient(),
) {
    // Striped locks keyed by cache file path, so the same video is downloaded only once at a time.
    private val gates = Array(32) { Mutex() }

    /**
     * Builds the path from the same attachmentPath arguments as acquire, so both see one file.
     * Returns a lease only for an existing file of nonzero length; otherwise it releases the
     * protection it just took and returns null.
     */
    suspend fun acquireExisting(context: Context, owner: Long, url: String): CachedVideo? {
        var leaseToClose: CachedVideo? = null
        return try {
            withContext(Dispatchers.IO) {
                val file = LocalCacheStorage.attachmentPath(
                    context.cacheDir,
                    owner,
                    "video:$url",
                    url,
                    videoFileName(url),
                )
                val lease = CachedVideo(file, LocalCacheStorage.protectChatFile(file))
                // Saved before the check so the catch block can release it if the length check or
                // the access record throws.
                leaseToClose = lease
                if (file.isFile && file.length() > 0L) {
                    LocalCacheStorage.recordAttachmentAccess(context, file)
                    lease
                } else {
                    lease.close()
                    null
                }
            }
        } catch (error: Throwable) {
            leaseToClose?.close()
            throw error
        }
    }

    suspend fun acquire(
        context: Context,
        owner: Long,
        url: String,
        sourceFactory: DataSource.Factory? = null,
        progress: (Float?) -> Unit = {},
    ): CachedVideo {
        var leaseToClose: CachedVideo? = null
        return try {
            withContext(Dispatchers.IO) {
                // Schemes other than http and https fail here with IllegalArgumentException,
                // before any path or lease is made.
                require(Uri.parse(url).scheme in setOf("http", "https")) { "视频地址无效" }
                val file = LocalCacheStorage.attachmentPath(
                    context.cacheDir,
                    owner,
                    "video:$url",
                    url,
                    videoFileName(url),
                )
                leaseToClose = CachedVideo(file, LocalCacheStorage.protectChatFile(file))
                // Clearing the sign bit keeps the index non-negative: a hash of -5 becomes
                // 2147483643, and 2147483643 % 32 = 27. Different paths can share a gate, which
                // serializes their downloads too.
                val gate = gates[(file.path.hashCode() and Int.MAX_VALUE) % gates.size]
                gate.withLock {
                    // Checked again inside the lock, so a caller that waited on the same file
                    // finds it written and skips the download. A zero-length file counts as
                    // missing.
                    if (!file.isFile || file.length() == 0L) {
                        LocalCacheStorage.writeAttachment(file) { output ->
                            if (sourceFactory != null) {
                                val source = sourceFactory.createDataSource()
                                DataSourceInputStream(source, DataSpec(Uri.parse(url))).use { stream ->
                                    stream.open()
                                    // Reads the first Content-Type value, matching the header name
                                    // in any case. A missing header passes the check below.
                                    val contentType = source.responseHeaders.entries
                                        .firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
                                        ?.value
                                        ?.firstOrNull()
                                        .orEmpty()
                                        .lowercase()
                                    check(!contentType.startsWith("text/") && "json" !in contentType) { "服务器未返回视频文件" }
                                    // This path reads no content length, so it reports
                                    // indeterminate progress once.
                                    progress(null)
                                    var written = 0L
                                    output.outputStream().use { writer ->
                                        val buffer = ByteArray(65536)
                                        while (true) {
                                            // Checked for every chunk of up to 64 KiB, so a
                                            // cancelled caller stops the copy.
                                            currentCoroutineContext().ensureActive()
                                            val bytes = stream.read(buffer)
                                            if (bytes < 0) break
                                            writer.write(buffer, 0, bytes)
                                            written += bytes
                                        }
                                    }
                                    check(written > 0L) { "视频内容为空" }
                                }
                            } else {
                                // isSuccessful also accepts 206, which is rejected here because a
                                // partial body would be cached as the whole video.
                                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                                    check(response.isSuccessful && response.code != HttpURLConnection.HTTP_PARTIAL) {
                                        "视频下载失败（${response.code}）"
                                    }
                                    val body = response.body ?: error("视频内容为空")
                                    val mediaType = body.contentType()
                                    check(mediaType?.type != "text" && mediaType?.subtype != "json") {
                                        "服务器未返回视频文件"
                                    }
                                    val total = body.contentLength()
                                    var written = 0L
                                    // Starts at -2, a value percent never takes, so the first
                                    // chunk always reports. With total 1000, 250 bytes gives
                                    // percent 25 and progress(0.25); an unknown total gives -1 and
                                    // a single progress(null).
                                    var lastPercent = -2
                                    body.byteStream().use { stream ->
                                        output.outputStream().use { writer ->
                                            val buffer = ByteArray(65536)
                                            while (true) {
                                                currentCoroutineContext().ensureActive()
                                                val bytes = stream.read(buffer)
                                                if (bytes < 0) break
                                                writer.write(buffer, 0, bytes)
                                                written += bytes
                                                val percent = if (total > 0) (written * 100 / total).toInt().coerceIn(0, 100) else -1
                                                if (percent != lastPercent) {
                                                    lastPercent = percent
                                                    progress(if (percent >= 0) percent / 100f else null)
                                                }
                                            }
                                        }
                                    }
                                    // With an unknown length (-1), any nonempty body is accepted;
                                    // otherwise the byte count must equal the declared length.
                                    check(written > 0L && (total < 0L || written == total)) { "视频下载不完整，请重试" }
                                }
                            }
                            // Checked once more inside the writeAttachment block, so a
                            // cancellation that arrives after the last read still fails the write.
                            currentCoroutineContext().ensureActive()
                        }
                    }
                    // Recorded on a cache hit as well as after a download.
                    LocalCacheStorage.recordAttachmentAccess(context, file)
                }
                // Reported for cache hits too, after the gate has been released.
                progress(1f)
                // Cannot be null here, because it is set before the gate and every later step
                // either throws or falls through to this line.
                leaseToClose!!
            }
        } catch (error: Throwable) {
            leaseToClose?.close()
            throw error
        }
    }
}
