package com.telbenex.im.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** A black-on-white QR code of size × size pixels with a one-module quiet zone. */
fun generateQrBitmap(content: String, size: Int = 512): Bitmap {
    val hints = mapOf(
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 1,
    )
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

/**
 * The group's join code in the app's scheme, read back by the scanner as that group. The groupId
 * parameter comes first because the scanner also takes a numeric token as an id.
 */
fun groupJoinQrContent(groupId: Long, token: String?): String =
    Uri.parse("im-demoapp://group").buildUpon()
        .appendQueryParameter("groupId", groupId.toString())
        .apply { if (!token.isNullOrBlank()) appendQueryParameter("token", token) }
        .build()
        .toString()
