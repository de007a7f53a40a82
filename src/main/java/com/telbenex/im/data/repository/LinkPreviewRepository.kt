/*
 * Fetches a preview for an allowed URL through the API, read through a shared cache keyed by user
 * id, token and URL. A semaphore caps concurrent fetches at three. The session is checked before
 * the request and again after the cache returns, so a result from an older login is discarded.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonElement
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.session.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class LinkPreviewRepository(
    private val api: TelbenexApi,
    private val session: SessionManager,
) {
    private val slots = Semaphore(3)
    private val cache = SharedReadCache<Triple<Long, String?, String>, ChatLinkPreview?>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        600_000L,
    )

    internal suspend fun load(url: String, force: Boolean = false): ChatLinkPreview? {
        if (!autoPreviewAllowed(url)) return null
        val uid = session.uid
        val token = session.token
        if (uid <= 0L) return null
        // Including the token means a re-login with the same uid does not reuse the previous
        // session's entries.
        val key = Triple(uid, token, url)
        val preview = cache.get(key, force) {
            slots.withPermit {
                // Cancellation is propagated; any other failure yields no preview.
                try {
                    // Waiting for a permit can outlast the session, so this skips the request by
                    // throwing cancellation instead of returning a null preview.
                    if (session.uid != uid || session.token != token) throw CancellationException("Session changed")
                    val response = api.linkPreview(mapOf("url" to url, "refresh" to force.toString()))
                    // Data is used only when both the HTTP status and the body's own success flag
                    // hold.
                    val data = response.body()?.takeIf { response.isSuccessful && it.isSuccess }?.data
                    val obj = (data as? JsonElement)?.takeIf(JsonElement::isJsonObject)?.asJsonObject
                    obj?.let {
                        // imageKey is kept only when it is exactly 36 lowercase hex digits or
                        // hyphens, otherwise null.
                        ChatLinkPreview(
                            title = it.stringOrNull("title").orEmpty().take(180),
                            description = it.stringOrNull("description").orEmpty().take(280),
                            imageKey = it.stringOrNull("imageKey")?.takeIf { value -> value.matches(Regex("[0-9a-f-]{36}")) },
                        )
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        }
        if (session.uid != uid || session.token != token) return null
        return preview
    }
}
