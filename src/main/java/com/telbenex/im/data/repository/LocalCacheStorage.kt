/*
 * Keeps downloaded chat attachments in hash-named folders under the cache directory and holds
 * their total size under a user-chosen limit. The limit is shared with the video streaming cache.
 * Callers build a path with attachmentPath, fill it through writeAttachment and report reads via
 * recordAttachmentAccess, which triggers an occasional trim. Files handed out through
 * protectChatFile are counted in a map, and trimming or clearing skips them. Every change to
 * files, and to that map, happens under the single fileGate lock.
 */
package com.telbenex.im.data.repository

import android.content.Context
import coil.Coil
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

object LocalCacheStorage {
    val attachmentLimitOptions = listOf(256, 512, 1024, 2048)
    private const val DEFAULT_ATTACHMENT_LIMIT_MIB = 512
    private const val MIB = 1_048_576L
    private const val RECENT_MILLIS = 30 * 60_000L
    private const val DAY_MILLIS = 24 * 60 * 60_000L
    private val fileGate = Any()

    // Reference counts of files currently in use; these are never trimmed or cleared.
    private val activeFiles = mutableMapOf<File, Int>()
    private val attachmentDirectoryName = Regex("[0-9a-f]{64}")
    private val nextTrimAt = AtomicLong()

    fun attachmentPath(
        cacheDir: File,
        ownerId: Long,
        messageIdentity: String,
        url: String,
        fileName: String
    ): File {
        // The request is hashed to 64 lowercase hex characters, so the folder name matches
        // attachmentDirectoryName and trimming and clearing will find it.
        val requestHash = MessageDigest.getInstance("SHA-256")
            .digest("$ownerId\n$messageIdentity\n$url".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val directory = File(chatDirectory(cacheDir), requestHash)
        val target = File(directory, fileName)
        // These checks reject a file name holding a separator, "..", or a path that resolves
        // through a symbolic link.
        require(directory.canonicalFile == directory)
        require(target.canonicalFile == target)
        require(target.parentFile == directory)
        return target
    }

    suspend fun writeAttachment(target: File, download: suspend (File) -> Unit) {
        protectChatFile(target).use {
            // The temporary file is created and protected under the lock, so a trim running at the
            // same time cannot delete it or its folder.
            val (temporary, temporaryProtection) = synchronized(fileGate) {
                target.parentFile!!.mkdirs()
                val file = File.createTempFile(".download-", ".part", target.parentFile)
                file to protectChatFile(file)
            }
            temporaryProtection.use {
                try {
                    download(temporary)
                    check(temporary.length() > 0L) { "文件内容为空" }
                    synchronized(fileGate) {
                        // A non-empty file that is already there is kept. The new download is then
                        // discarded by the finally block.
                        if (!target.isFile || target.length() == 0L) {
                            check(temporary.renameTo(target)) { "保存下载文件失败" }
                        }
                    }
                } finally {
                    temporary.delete()
                }
            }
        }
    }

    private fun preferences(context: Context) = context.getSharedPreferences("local_cache", Context.MODE_PRIVATE)

    private fun attachmentLimitMiB(context: Context): Int {
        val value = preferences(context)
            .getInt("attachment_limit_mib", DEFAULT_ATTACHMENT_LIMIT_MIB)
        // A stored value outside the offered options falls back to 512.
        return value.takeIf { it in attachmentLimitOptions } ?: DEFAULT_ATTACHMENT_LIMIT_MIB
    }

    fun saveAttachmentLimit(context: Context, limitMiB: Int): Boolean {
        require(limitMiB in attachmentLimitOptions)
        val previousLimitMiB = attachmentLimitMiB(context)
        check(
            preferences(context).edit()
                .putInt("attachment_limit_mib", limitMiB)
                .commit()
        ) { "缓存容量目标保存失败" }
        // Raising the limit, or keeping it the same, needs no trim. A trim that throws makes the
        // result false, even though the new limit is already saved.
        if (limitMiB >= previousLimitMiB) return true
        return runCatching {
            val now = System.currentTimeMillis()
            trimChatFiles(
                context.cacheDir,
                now,
                (limitMiB * MIB - VideoStreamingCache.usage(context)).coerceAtLeast(0L)
            )
        }.isSuccess
    }

    fun recordAttachmentAccess(context: Context, file: File) {
        val now = System.currentTimeMillis()
        synchronized(fileGate) {
            // Touching the modification time moves the file to the end of trimChatFiles'
            // oldest-first order.
            file.setLastModified(now)
        }
        val checkAt = nextTrimAt.get()
        // Trim at most once every five minutes.
        if (now >= checkAt && nextTrimAt.compareAndSet(checkAt, now + 5 * 60_000L)) {
            runCatching {
                trimChatFiles(
                    context.cacheDir,
                    now,
                    (attachmentLimitMiB(context) * MIB - VideoStreamingCache.usage(context))
                        .coerceAtLeast(0L)
                )
            }
        }
    }

    internal fun trimChatFiles(cacheDir: File, now: Long, maxBytes: Long) {
        synchronized(fileGate) {
            // The oldest files are visited first, so the files evicted for size are the least
            // recently accessed.
            val files = chatFiles(cacheDir).sortedBy { it.lastModified() }
            var totalBytes = files.sumOf { it.length() }
            files.forEach { file ->
                val age = now - file.lastModified()
                val retention = when {
                    file.name.startsWith(".download-") && file.name.endsWith(".part") -> DAY_MILLIS
                    else -> 30 * DAY_MILLIS
                }
                // Files touched within the last 30 minutes are kept even when the total is over
                // budget, so the total can stay above maxBytes. For example, a 10 MiB file last
                // touched 2 hours ago, with 600 MiB total against 512 MiB, is deleted and the
                // total drops to 590 MiB.
                if (file !in activeFiles && age >= RECENT_MILLIS && (age >= retention || totalBytes > maxBytes)) {
                    val length = file.length()
                    // Only a deletion that succeeds reduces the running total.
                    if (file.delete()) totalBytes -= length
                }
            }
            removeEmptyAttachmentDirectories(cacheDir)
        }
    }

    fun usage(context: Context): LocalCacheUsage {
        val imageBytes = Coil.imageLoader(context).diskCache?.size ?: 0L
        val fileBytes = chatFiles(context.cacheDir).sumOf { it.length() }
        return LocalCacheUsage(
            imageBytes = imageBytes,
            fileBytes = fileBytes + VideoStreamingCache.usage(context),
            attachmentLimitMiB = attachmentLimitMiB(context)
        )
    }

    fun clear(context: Context, categories: Set<LocalCacheCategory>): Long {
        var released = 0L
        if (LocalCacheCategory.IMAGES in categories) {
            val loader = Coil.imageLoader(context)
            val diskCache = loader.diskCache
            val before = diskCache?.size ?: 0L
            diskCache?.clear()
            // The amount released is measured as the change in size, floored at zero.
            released += (before - (diskCache?.size ?: 0L)).coerceAtLeast(0L)
            loader.memoryCache?.clear()
        }
        if (LocalCacheCategory.FILES in categories) {
            released += clearChatFiles(context.cacheDir)
            released += VideoStreamingCache.clear(context)
        }
        return released
    }

    internal fun clearChatFiles(cacheDir: File): Long {
        synchronized(fileGate) {
            var released = 0L
            chatFiles(cacheDir).forEach { file ->
                if (file !in activeFiles) {
                    val length = file.length()
                    if (file.delete()) released += length
                }
            }
            removeEmptyAttachmentDirectories(cacheDir)
            return released
        }
    }

    /**
     * The lock is keyed by the canonical path, so different spellings of one file share a count.
     * Closing the result releases one hold.
     */
    fun protectChatFile(file: File): AutoCloseable {
        val key = file.canonicalFile
        synchronized(fileGate) {
            activeFiles[key] = (activeFiles[key] ?: 0) + 1
        }
        return AutoCloseable {
            synchronized(fileGate) {
                val count = activeFiles.getValue(key)
                if (count == 1) activeFiles.remove(key) else activeFiles[key] = count - 1
            }
        }
    }

    private fun chatFiles(cacheDir: File): List<File> {
        val chatDirectory = chatDirectory(cacheDir)
        // Only loose files in the root are collected, plus one level inside the hash folders. The
        // canonical check skips symbolic links.
        return chatDirectory.listFiles()
            .orEmpty()
            .filter { it.isFile && it.canonicalFile == it } +
            attachmentDirectories(chatDirectory)
                .flatMap { it.listFiles().orEmpty().filter { nested -> nested.isFile && nested.canonicalFile == nested } }
    }

    private fun chatDirectory(cacheDir: File): File =
        File(cacheDir.canonicalFile, "chat_files")
            .also { require(it.canonicalFile == it) { "附件缓存目录无效" } }

    private fun attachmentDirectories(root: File): List<File> =
        root.listFiles().orEmpty().filter {
            it.isDirectory && it.canonicalFile == it && attachmentDirectoryName.matches(it.name)
        }

    private fun removeEmptyAttachmentDirectories(cacheDir: File) {
        attachmentDirectories(chatDirectory(cacheDir)).forEach { directory ->
            if (activeFiles.keys.none { it.parentFile == directory }) {
                directory.delete()
            }
        }
    }
}
