package com.telbenex.im.ui.components

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.OutputStream

// Files go to Pictures/Telbenex and Movies/Telbenex; before Android 10 MediaStore picks the folder.
private const val GALLERY_FOLDER = "Telbenex"

private fun insertIntoGallery(
    context: Context,
    collection: Uri,
    fileName: String,
    mimeType: String,
    directory: String,
    write: (OutputStream) -> Unit,
): Uri {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/$GALLERY_FOLDER")
            // Hidden from other apps until the bytes are complete.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    val uri = resolver.insert(collection, values) ?: error("无法写入相册")
    try {
        resolver.openOutputStream(uri)?.use(write) ?: error("无法写入相册")
    } catch (e: Exception) {
        resolver.delete(uri, null, null)
        throw e
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    }
    return uri
}

/** Writes the bitmap as a PNG named name.png. Blocking: callers run it on the IO dispatcher. */
fun saveBitmapToGallery(context: Context, bitmap: Bitmap, name: String): Result<Uri> = runCatching {
    insertIntoGallery(
        context,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        "$name.png",
        "image/png",
        Environment.DIRECTORY_PICTURES,
    ) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Copies the video into the gallery under its file name. A video of that name already there is
 * not copied again. Throws when the gallery can't be written.
 */
suspend fun saveVideoFileToGallery(context: Context, file: File): GalleryImageSaveResult = withContext(Dispatchers.IO) {
    val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    context.contentResolver.query(
        collection,
        arrayOf(MediaStore.MediaColumns._ID),
        "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
        arrayOf(file.name),
        null,
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            return@withContext GalleryImageSaveResult(Uri.withAppendedPath(collection, cursor.getLong(0).toString()), alreadySaved = true)
        }
    }
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "video/mp4"
    val uri = insertIntoGallery(context, collection, file.name, mimeType, Environment.DIRECTORY_MOVIES) { out ->
        file.inputStream().use { it.copyTo(out) }
    }
    GalleryImageSaveResult(uri, alreadySaved = false)
}
