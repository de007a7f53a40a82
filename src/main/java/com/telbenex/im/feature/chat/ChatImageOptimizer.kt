/*
 * Turns a picked image Uri into an upload-ready PreparedChatImage and manages the on-disk copies
 * around it. prepareChatImage copies the content into a cache directory, reads its
 * orientation-corrected size, and may re-encode it as a downscaled JPEG, keeping whichever file
 * wins. Files in that cache directory older than a day are swept on each prepare. Copies stored
 * under a hash of a remote URL let later lookups reuse a sent image, and pending copies live in
 * noBackupFilesDir so they outlast cache clearing. localChatImageFile only hands back files from
 * those two directories.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.webkit.MimeTypeMap
import com.telbenex.im.core.config.ServerConfig
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * 512 KiB, i.e. 524288 bytes; larger supported images are always re-encoded.
 */
private const val COMPRESSION_THRESHOLD_BYTES = 512L * 1024L
private const val MAX_IMAGE_DIMENSION = 2048
private const val JPEG_QUALITY = 85
private const val CHAT_IMAGE_CACHE_DIR = "chat_image_uploads"
/**
 * One day in milliseconds (86,400,000).
 */
private const val STALE_CACHE_AGE_MS = 24L * 60L * 60L * 1000L

/**
 * Stores source under a name derived from remoteUrl so cachedChatImageFile can find it later;
 * returns null for a missing source or blank URL.
 */
internal fun retainPreparedChatImage(
    context: Context,
    source: File,
    remoteUrl: String,
): File? {
    if (!source.exists() || remoteUrl.isBlank()) return null

    val cacheDir = chatImageCacheDir(context).apply { mkdirs() }
    val cached = File(cacheDir, "remote_${remoteUrl.cacheKey()}.img")
    return if (cached.exists() && cached.length() > 0L) {
        // Refreshing the timestamp keeps a reused entry from being removed by
        // cleanStaleChatImages, which deletes by age.
        cached.setLastModified(System.currentTimeMillis())
        cached
    } else {
        runCatching {
            // A failed or empty copy yields null instead of throwing.
            source.copyTo(cached, overwrite = true).takeIf { it.length() > 0L }
        }.getOrNull()
    }
}

internal fun cachedChatImageFile(
    context: Context,
    remoteUrl: String,
): File? {
    if (remoteUrl.isBlank()) return null
    val cached = File(chatImageCacheDir(context), "remote_${remoteUrl.cacheKey()}.img")
    return cached.takeIf { it.isFile && it.length() > 0L }
}

/**
 * Accepts a stored path only if it resolves to a non-empty file sitting directly in the upload
 * cache or the pending directory; any error while resolving gives null.
 */
internal fun localChatImageFile(
    context: Context,
    path: String?,
): File? {
    if (path.isNullOrBlank()) return null
    return runCatching {
        val cacheDir = chatImageCacheDir(context).canonicalFile
        val pendingDir = File(context.noBackupFilesDir, "pending_chat_images").canonicalFile
        // Canonical forms resolve symlinks and ".." so a path cannot point outside the two
        // directories while still passing the parent check; files in subdirectories are rejected
        // too.
        val file = File(path).canonicalFile
        file.takeIf {
            it.isFile &&
                it.length() > 0L &&
                (it.parentFile == cacheDir || it.parentFile == pendingDir)
        }
    }.getOrNull()
}

/**
 * Moves the image into the pending directory under a random name and returns a copy pointing at
 * it; the original file is deleted afterwards.
 */
internal suspend fun retainPendingChatImage(
    context: Context,
    image: PreparedChatImage,
): PreparedChatImage = withContext(Dispatchers.IO) {
    val pendingDir = File(context.noBackupFilesDir, "pending_chat_images").apply { mkdirs() }
    // An image already in the pending directory is returned unchanged, so calling this twice does
    // not duplicate the file.
    if (image.file.canonicalFile.parentFile == pendingDir.canonicalFile) {
        return@withContext image
    }

    val retained = File(pendingDir, "${UUID.randomUUID()}.${image.file.extension.ifBlank { "jpg" }}")
    try {
        image.file.copyTo(retained, overwrite = false)
    } catch (error: Exception) {
        // Removes a partial copy before the error propagates, leaving the source untouched.
        retained.delete()
        throw error
    }
    image.file.delete()
    image.copy(file = retained)
}

/**
 * Returns the original copy or the compressed JPEG, whichever is selected below; errors other than
 * cancellation become Result.failure wrapping the cause.
 */
internal suspend fun prepareChatImage(
    context: Context,
    uri: Uri,
    displayName: String,
): Result<PreparedChatImage> = withContext(Dispatchers.IO) {
    val uploadDir = chatImageCacheDir(context)
    // Single-slot holder so the catch blocks can delete the source file created inside the try.
    val sourceFilePointer = arrayOfNulls<File>(1)
    try {
        uploadDir.mkdirs()
        cleanStaleChatImages(uploadDir)

        // "Photo.HEIC" gives "heic"; a name without a dot, or an extension under 2 or over 5
        // characters, gives null.
        val nameExtension = displayName.substringAfterLast('.', missingDelimiterValue = "")
            .lowercase()
            .takeIf { it.length in 2..5 }
        val contentResolver = context.contentResolver
        // The resolver's type is used only if it is an image type; otherwise the name's extension
        // is mapped, and unknown content becomes application/octet-stream, which shouldCompress
        // rejects so the original is kept.
        val resolvedMimeType = contentResolver.getType(uri)
            ?.lowercase()
            ?.takeIf { it.startsWith("image/") }
            ?: nameExtension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            ?: "application/octet-stream"
        val resolvedExtension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(resolvedMimeType)
            ?.ifBlank { null }
            ?: nameExtension
            ?: "img"
        val sourceFile = File(uploadDir, "source_${UUID.randomUUID()}.$resolvedExtension")
        sourceFilePointer[0] = sourceFile

        contentResolver.openInputStream(uri)?.use { input ->
            sourceFile.outputStream().use { output -> input.copyTo(output) }
        } ?: error("无法读取图片")

        if (sourceFile.length() <= 0L) {
            error("图片内容为空")
        }

        val original = sourceFile.toPreparedImage(displayName, resolvedMimeType)
        // Unsupported types and small, in-bounds images are returned as the plain copy.
        if (!shouldCompress(sourceFile, resolvedMimeType, original.width, original.height)) {
            return@withContext Result.success(original)
        }

        val compressed = try {
            compressChatImage(
                sourceFile = sourceFile,
                uploadDir = uploadDir,
                displayName = displayName,
                sourceMimeType = resolvedMimeType,
            )
        } catch (error: OutOfMemoryError) {
            null
        } catch (error: Exception) {
            null
        }

        // An oversized original always takes the compressed file; otherwise compression is kept
        // only if it is strictly smaller, and the losing file is deleted.
        val selected = when {
            compressed == null -> original
            maxOf(original.width, original.height) > MAX_IMAGE_DIMENSION -> {
                sourceFile.delete()
                compressed
            }
            compressed.file.length() < sourceFile.length() -> {
                sourceFile.delete()
                compressed
            }
            else -> {
                compressed.file.delete()
                original
            }
        }
        Result.success(selected)
    } catch (error: CancellationException) {
        sourceFilePointer[0]?.delete()
        throw error
    } catch (error: Exception) {
        sourceFilePointer[0]?.delete()
        Result.failure(Exception(error.message ?: "图片处理失败", error))
    }
}

private fun shouldCompress(
    file: File,
    mimeType: String,
    width: Int,
    height: Int,
): Boolean {
    val supportedType = mimeType == "image/jpeg" ||
        mimeType == "image/jpg" ||
        mimeType == "image/heic" ||
        mimeType == "image/heif" ||
        mimeType == "image/png"
    if (!supportedType) return false
    // A 600 KB JPEG of 1000x800 passes on size (614400 > 524288); a 300 KB PNG of 3000x2000 passes
    // on dimension.
    return file.length() > COMPRESSION_THRESHOLD_BYTES ||
        maxOf(width, height) > MAX_IMAGE_DIMENSION
}

/**
 * Returns null when bounds cannot be read, decoding fails, the PNG has alpha or the JPEG write
 * fails; other errors propagate after the partial file is deleted.
 */
private fun compressChatImage(
    sourceFile: File,
    uploadDir: File,
    displayName: String,
    sourceMimeType: String,
): PreparedChatImage? {
    val bounds = sourceFile.readImageBounds()
    val sourceWidth = bounds.first
    val sourceHeight = bounds.second
    if (sourceWidth <= 0 || sourceHeight <= 0) return null

    val decodeOptions = BitmapFactory.Options().apply {
        inSampleSize = calculateInSampleSize(sourceWidth, sourceHeight)
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    var bitmap = BitmapFactory.decodeFile(sourceFile.absolutePath, decodeOptions) ?: return null

    var compressedFile: File? = null
    return try {
        // Transparent PNGs would lose their alpha channel as JPEG.
        if (sourceMimeType == "image/png" && bitmap.hasAlpha()) {
            return null
        }

        val oriented = applyExifOrientation(
            bitmap = bitmap,
            orientation = sourceFile.readExifOrientation(),
        )
        // Recycles the pre-rotation bitmap only when a new one was made; the same instance comes
        // back for normal orientation.
        if (oriented !== bitmap) {
            bitmap.recycle()
            bitmap = oriented
        }

        val oversized = maxOf(bitmap.width, bitmap.height)
        if (oversized > MAX_IMAGE_DIMENSION) {
            // For a 2500x1800 bitmap, scale = 2048/2500 = 0.8192, giving 2048x1475.
            val scale = MAX_IMAGE_DIMENSION.toFloat() / oversized.toFloat()
            val scaled = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).roundToInt().coerceAtLeast(1),
                (bitmap.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
            if (scaled !== bitmap) {
                bitmap.recycle()
                bitmap = scaled
            }
        }

        compressedFile = File(uploadDir, "image_${UUID.randomUUID()}.jpg")
        val written = compressedFile.outputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
        }
        if (!written || compressedFile.length() <= 0L) {
            compressedFile.delete()
            return null
        }
        PreparedChatImage(
            file = compressedFile,
            displayName = displayName.asJpegName(),
            mimeType = "image/jpeg",
            width = bitmap.width,
            height = bitmap.height,
        )
    } catch (error: Throwable) {
        compressedFile?.delete()
        throw error
    } finally {
        // The bitmap is always recycled here, including on the alpha early return, since the
        // result holds only the file.
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
    }
}

/**
 * Reports width and height as displayed, after EXIF rotation, so a 4000x3000 photo tagged
 * ROTATE_90 reads as 3000x4000.
 */
private fun File.toPreparedImage(displayName: String, mimeType: String): PreparedChatImage {
    val bounds = readImageBounds()
    val orientation = readExifOrientation()
    // Orientations that turn the image by 90 degrees swap width and height.
    val swapDimensions = orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
        orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
        orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
        orientation == ExifInterface.ORIENTATION_TRANSVERSE
    return PreparedChatImage(
        file = this,
        displayName = displayName,
        mimeType = mimeType,
        width = if (swapDimensions) bounds.second else bounds.first,
        height = if (swapDimensions) bounds.first else bounds.second,
    )
}

private fun File.readImageBounds(): Pair<Int, Int> {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(absolutePath, options)
    // A failed bounds decode leaves outWidth and outHeight at -1, clamped to 0 here, which
    // compressChatImage treats as unreadable.
    return options.outWidth.coerceAtLeast(0) to options.outHeight.coerceAtLeast(0)
}

/**
 * A missing or unreadable EXIF block counts as normal orientation.
 */
private fun File.readExifOrientation(): Int = runCatching {
    ExifInterface(absolutePath).getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL,
    )
}.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

/**
 * Builds the transform for each EXIF orientation and draws a new filtered bitmap; unknown or
 * normal values return the input itself.
 */
private fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        else -> return bitmap
    }

    return Bitmap.createBitmap(
        bitmap,
        0,
        0,
        bitmap.width,
        bitmap.height,
        matrix,
        true,
    )
}

/**
 * Largest power of two that keeps the decoded long side at or above MAX_IMAGE_DIMENSION: 5000 px
 * gives 2 (2500 decoded), 4096 gives 2 (2048), 4000 gives 1.
 */
private fun calculateInSampleSize(width: Int, height: Int): Int {
    var sampleSize = 1
    var largestDimension = maxOf(width, height)
    while (largestDimension / (sampleSize * 2) >= MAX_IMAGE_DIMENSION) {
        sampleSize *= 2
    }
    return sampleSize
}

private fun String.asJpegName(): String {
    // "photo.png" becomes "photo.jpg", a name without a dot keeps its whole text, and ".png"
    // becomes "image.jpg".
    val baseName = substringBeforeLast('.').ifBlank { "image" }
    return "$baseName.jpg"
}

/**
 * Deletes by modification time only, so remote entries refreshed by retainPreparedChatImage stay;
 * a null listing is skipped.
 */
private fun cleanStaleChatImages(uploadDir: File) {
    val staleBefore = System.currentTimeMillis() - STALE_CACHE_AGE_MS
    uploadDir.listFiles()?.forEach { file ->
        if (file.isFile && file.lastModified() < staleBefore) {
            file.delete()
        }
    }
}

private fun chatImageCacheDir(context: Context): File =
    File(context.cacheDir, CHAT_IMAGE_CACHE_DIR)

private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    // Lowercase hex, two characters per byte, so the key is 64 characters long.
    return digest.joinToString("") { byte -> "%02x".format(byte) }
}

/**
 * Hashes the URL as returned by ServerConfig.mediaUrl when that is non-null, else the raw string,
 * so both forms of one URL map to the same file.
 */
private fun String.cacheKey(): String =
    sha256(ServerConfig.mediaUrl(this) ?: this)
