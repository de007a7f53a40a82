/*
 * Turns an Android send or send-multiple intent into a single in-memory share draft, copying each
 * shared stream into a per-draft folder under the app cache on a background job. receive publishes
 * an importing placeholder at once, then swaps in the finished text and attachments only if that
 * draft is still current. select records the chosen conversation; clear drops the draft, cancels
 * the import and, unless told to keep them, deletes copied files. Only one draft and one import
 * job are held at a time.
 */
package com.telbenex.im.core.share

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.telbenex.im.core.di.AppContainer
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 内存草稿 + 复制到本应用 cache；发送前选择/确认会话。 */
object IncomingShareStore {
    private val mutableDraft = MutableStateFlow<IncomingShare?>(null)
    val draft: StateFlow<IncomingShare?> = mutableDraft.asStateFlow()
    /**
     * The single running import; a new receive cancels it before starting another.
     */
    private var importJob: Job? = null
    fun receive(context: Context, intent: Intent) {
        if (intent.action !in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) return
        // A new share replaces any earlier draft and removes its copied files.
        mutableDraft.value?.let { clear(it.id) }
        importJob?.cancel()
        val draftId = UUID.randomUUID().toString()
        // The uid at receive time is stamped on every state this import publishes.
        val selectedForUid = AppContainer.sessionManager.uid
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        val incoming = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        } else {
            listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        val clipUris = buildList {
            val clip = intent.clipData
            for (index in 0 until (clip?.itemCount ?: 0)) clip?.getItemAt(index)?.uri?.let(::add)
        }
        // Stream extras and clip data may list the same URI, so duplicates are dropped before
        // counting toward the 20-file limit.
        val uris = (incoming + clipUris).distinct()
        val sharedMime = intent.type.orEmpty()
        // 页面重建恢复时不能再次入队。
        intent.action = null
        mutableDraft.value = IncomingShare(id = draftId, isImporting = true, selectedForUid = selectedForUid)
        val appContext = context.applicationContext
        importJob = AppContainer.launchBackground {
            try {
                // Limits are checked inside the try so a violation becomes the draft's importError
                // instead of crashing.
                if (uris.size > 20) throw IllegalArgumentException("一次最多分享 20 个文件")
                if (text.length > 20000) throw IllegalArgumentException("分享的文字过长，请缩短后重试")
                if (text.isBlank() && uris.isEmpty()) throw IllegalArgumentException("没有可分享的内容")
                val dir = File(File(appContext.cacheDir, "shared_inbox"), draftId).apply { mkdirs() }
                // One 200 MB budget shared by all files; after a 150 MB file, only 50 MB remain
                // for the rest.
                var remainingBytes = 200L * 1024 * 1024
                val items = uris.mapIndexed { index, uri ->
                    coroutineContext.ensureActive()
                    // Only content URIs are read, and ones served by this app's own file provider
                    // are refused.
                    if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority == "${appContext.packageName}.fileprovider") throw IllegalArgumentException("无法读取这个文件，请从相册或文件管理器重新分享")
                    // A display name like "a/b:c.jpg" becomes "b_c.jpg": path segments are cut,
                    // characters other than letters, digits, dot, underscore, space and hyphen
                    // become underscores, length is capped at 120, and blank, "." or ".." fall
                    // back to a default name.
                    val name = appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                        ?.substringAfterLast('/')?.substringAfterLast('\\')?.replace(Regex("""[^\p{L}\p{N}._ -]"""), "_")?.take(120)
                        ?.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "分享文件"
                    // The provider's type wins; the intent's single type, possibly empty, is the
                    // fallback.
                    val mime = appContext.contentResolver.getType(uri) ?: sharedMime
                    // A folder per index keeps files apart when cleaned names collide; the copy
                    // keeps the file's own name, which the send reads off it.
                    val output = File(File(dir, "$index").apply { mkdirs() }, name)
                    appContext.contentResolver.openInputStream(uri)?.use { input ->
                        output.outputStream().use { out ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Checked per 64 KB chunk so a replaced or cleared draft stops
                                // copying promptly.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The budget is charged before writing, so the chunk that crosses
                                // the limit is never written.
                                remainingBytes -= read
                                if (remainingBytes < 0) throw IllegalArgumentException("分享内容合计不能超过 200 MB")
                                out.write(buffer, 0, read)
                            }
                        }
                    } ?: throw IllegalArgumentException("文件已失效，请重新分享")
                    SharedAttachment(Uri.fromFile(output), name, mime)
                }
                // Publishes results only while this draft is still current; if clear or a newer
                // receive replaced it, the copied folder is deleted instead.
                while (true) {
                    val current = mutableDraft.value
                    if (current?.id != draftId) {
                        dir.deleteRecursively()
                        break
                    }
                    if (mutableDraft.compareAndSet(current, IncomingShare(
                        id = draftId,
                        text = text,
                        attachments = items,
                        selectedForUid = selectedForUid,
                    ))) break
                }
            } catch (e: Exception) {
                // Any failure, cancellation included, removes this draft's folder; the error is
                // shown only if the draft is still current.
                File(appContext.cacheDir, "shared_inbox/$draftId").deleteRecursively()
                if (mutableDraft.value?.id == draftId) {
                    mutableDraft.value = IncomingShare(id = draftId, importError = e.message ?: "读取分享内容失败，请重新分享", selectedForUid = selectedForUid)
                }
            }
        }
    }
    fun select(id: String, conversationId: Long) {
        // Stale or unknown ids are ignored.
        val current = mutableDraft.value?.takeIf { it.id == id } ?: return
        // The uid is re-read at selection, replacing the one stamped at receive.
        mutableDraft.value = current.copy(selectedConversationId = conversationId, selectedForUid = AppContainer.sessionManager.uid)
    }
    fun clear(id: String, keepAttachments: Boolean = false) {
        // A no-op unless id matches the current draft.
        val removed = mutableDraft.value?.takeIf { it.id == id } ?: return
        importJob?.cancel()
        mutableDraft.value = null
        // Only file-scheme attachments are deleted; their folders stay. With keepAttachments the
        // copies stay on disk.
        if (!keepAttachments) AppContainer.launchBackground {
            removed.attachments.forEach { attachment -> if (attachment.uri.scheme == "file") File(attachment.uri.path.orEmpty()).delete() }
        }
    }
}
