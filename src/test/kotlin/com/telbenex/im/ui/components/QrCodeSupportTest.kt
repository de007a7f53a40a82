package com.telbenex.im.ui.components

import android.app.Application
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: no part of the app's start-up is needed here.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QrCodeSupportTest {
    @Test
    fun qrBitmapDecodesBackToItsText() {
        // Chinese text checks the UTF-8 encoding; the join code checks the escaped token.
        for (text in listOf("兔工通 二维码", groupJoinQrContent(1234L, "a b&c"))) {
            val bitmap = generateQrBitmap(text, 300)
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            assertEquals(text, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        }
    }
}
