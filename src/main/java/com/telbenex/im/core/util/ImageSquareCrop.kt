/*
 * Decodes an image from a content Uri on the IO dispatcher and cuts out the largest centred
 * square. It writes that square as a JPEG into the cache directory and returns the file, or any
 * caught failure, as a Result.
 */
package com.telbenex.im.core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 中心居方裁切，输出 JPEG。
 */
suspend fun Context.cropUriToSquareFile(uri: Uri): Result<File> =
    withContext(Dispatchers.IO) {
        runCatching {
            val resolver = contentResolver
            val bitmap =
                resolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
                    ?: error("无法读取图片")
            // A 1200 by 800 image gives size 800, x 200 and y 0.
            val size = minOf(bitmap.width, bitmap.height)
            val x = (bitmap.width - size) / 2
            val y = (bitmap.height - size) / 2
            val square = Bitmap.createBitmap(bitmap, x, y, size, size)
            // createBitmap may return the source itself when the crop covers the whole image, and
            // recycling it then would destroy the result.
            if (square != bitmap) {
                bitmap.recycle()
            }
            val out = File(cacheDir, "avatar_square_${System.currentTimeMillis()}.jpg")
            FileOutputStream(out).use { stream ->
                if (!square.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                    square.recycle()
                    error("图片处理失败")
                }
            }
            square.recycle()
            out
        }
    }
