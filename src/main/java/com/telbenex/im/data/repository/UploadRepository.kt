package com.telbenex.im.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.telbenex.im.core.network.TelbenexApi
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every media upload (chat media, avatars, moments, complaint evidence) goes through the OSS direct
 * uploader; the result is the file URL the server confirmed.
 */
class UploadRepository(
    context: Context,
    api: TelbenexApi,
) {
    private val appContext = context.applicationContext
    private val uploader = OssDirectUploader(appContext, api)

    suspend fun uploadFile(
        file: File,
        type: String,
        mime: String,
        onProgress: (Float) -> Unit = {},
    ): Result<String> = catching {
        uploader.upload(file, file.name, type, mime, onProgress)
    }

    /**
     * The picked content is copied into the cache first, because the uploader reads parts by
     * offset; the copy is deleted after the upload either way.
     */
    suspend fun uploadMedia(
        context: Context,
        uri: Uri,
        type: String,
        onProgress: (Float) -> Unit = {},
    ): Result<String> = catching {
        val resolver = context.contentResolver
        val name = withContext(Dispatchers.IO) {
            runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            }.getOrNull()
        }?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: "upload"
        val extension = name.substringAfterLast('.', "").lowercase()
        val mime = resolver.getType(uri)?.takeIf { it.isNotBlank() }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "application/octet-stream"
        val copy = File(context.cacheDir, "upload_${UUID.randomUUID()}${if (extension.isEmpty()) "" else ".$extension"}")
        try {
            withContext(Dispatchers.IO) {
                checkNotNull(resolver.openInputStream(uri)) { "无法读取文件" }.use { input ->
                    copy.outputStream().use { input.copyTo(it) }
                }
            }
            uploader.upload(copy, name, type, mime, onProgress)
        } finally {
            copy.delete()
        }
    }

    // Failures come back as Result.failure; cancellation still propagates.
    private inline fun catching(block: () -> String): Result<String> = try {
        Result.success(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
}
