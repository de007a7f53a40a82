/*
 * Copies the content behind a content URI into a uniquely named file under the no-backup
 * pending_attachments directory, on the IO dispatcher, and reports the outcome as a Result. The
 * extension is taken from the display name and helps pick the MIME type. The stream copy checks
 * for cancellation between chunks, and any partly written file is deleted on failure or
 * cancellation. Failures become Result.failure, while cancellation is rethrown.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun prepareChatFile(context: Context, uri: Uri, displayName: String): Result<PreparedChatFile> =
    withContext(Dispatchers.IO) {
        val directory = File(context.noBackupFilesDir, "pending_attachments")
        var target: File? = null
        try {
            // check(false) throws IllegalStateException, which the generic catch below turns into
            // a failure Result.
            if (!directory.exists() && !directory.mkdirs()) {
                check(false) { "无法创建文件缓存" }
            }
            // The extension is accepted only if it is 1 to 10 letters or digits. For example,
            // "Report.PDF" gives "pdf", "a.tar.gz" gives "gz", and a name with no dot gives null.
            val extension = displayName
                .substringAfterLast('.', missingDelimiterValue = "")
                .lowercase()
                .takeIf { it.length in 1..10 && it.all { char -> char.isLetterOrDigit() } }
            // The random UUID keeps files with the same display name apart. Assigning target here
            // lets both catch blocks delete it.
            target = File(directory, "file_${UUID.randomUUID()}${extension?.let { ".$it" }.orEmpty()}")
            // The resolver's type comes first, then a lookup by extension, then the generic binary
            // type.
            val mimeType = context.contentResolver.getType(uri)
                ?.takeIf { it.isNotBlank() }
                ?: extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
                ?: "application/octet-stream"
            checkNotNull(context.contentResolver.openInputStream(uri)) { "无法读取文件" }.use { input ->
                BufferedOutputStream(FileOutputStream(target)).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // This checks for cancellation between chunks, so cancelling stops a long
                        // copy instead of waiting for it to finish.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        // read returns -1 at end of stream. A zero result also ends the loop.
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                    }
                }
            }
            val size = target.length()
            // An empty source is reported as a failure, and its file is removed in the catch.
            check(size > 0L) { "文件内容为空" }
            Result.success(
                PreparedChatFile(
                    file = target,
                    displayName = displayName.takeIf { it.isNotBlank() } ?: "文件",
                    mimeType = mimeType,
                    size = size,
                ),
            )
        } catch (exception: CancellationException) {
            // The partial file is removed, and cancellation is rethrown rather than wrapped so the
            // coroutine still cancels normally.
            target?.delete()
            throw exception
        } catch (exception: Exception) {
            target?.delete()
            Result.failure(Exception(exception.message ?: "文件读取失败", exception))
        }
    }
