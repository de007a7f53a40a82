/*
 * Reads dimensions from a content Uri, and for videos also duration. Images decode only their
 * bounds with BitmapFactory, while videos go through MediaMetadataRetriever and are corrected for
 * rotation. Both functions catch every failure and return an all-zero ChatMediaMetadata, and
 * negative or missing values are clamped to zero.
 */
@file:JvmName("ChatMediaMetadataKt")

package com.telbenex.im.feature.chat

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri

fun readImageMetadata(context: Context, uri: Uri): ChatMediaMetadata {
    // Bounds-only decoding fills outWidth and outHeight without allocating pixels; a failed decode
    // reports -1, which the coercion below turns into 0.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    return runCatching {
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, options)
        }
        ChatMediaMetadata(
            width = options.outWidth.coerceAtLeast(0),
            height = options.outHeight.coerceAtLeast(0)
        )
    }.getOrDefault(ChatMediaMetadata())
}

fun readVideoMetadata(context: Context, uri: Uri): ChatMediaMetadata = runCatching {
    val retriever = MediaMetadataRetriever()
    // The finally block releases the retriever even when setDataSource throws, and runCatching
    // then turns that exception into zero metadata.
    try {
        retriever.setDataSource(context, uri)
        val width = retriever.intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val height = retriever.intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        val rotation = retriever.intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        val duration = retriever.longMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // Portrait-rotated videos report swapped dimensions.
        val rotated = rotation == 90 || rotation == 270
        ChatMediaMetadata(
            width = if (rotated) height else width,
            height = if (rotated) width else height,
            durationMs = duration
        )
    } finally {
        retriever.release()
    }
}.getOrDefault(ChatMediaMetadata())

/**
 * An absent or non-numeric value gives 0, and a negative one is raised to 0.
 */
private fun MediaMetadataRetriever.intMetadata(key: Int) =
    extractMetadata(key)?.toIntOrNull()?.coerceAtLeast(0) ?: 0

private fun MediaMetadataRetriever.longMetadata(key: Int) =
    extractMetadata(key)?.toLongOrNull()?.coerceAtLeast(0) ?: 0L
