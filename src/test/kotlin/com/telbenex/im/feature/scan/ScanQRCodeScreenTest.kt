/*
 * Checks that ScanQRCodeScreen reads a QR code from a picture chosen in the gallery. The test
 * draws a QR bitmap and saves it as a PNG in the cache directory. It puts a fake
 * ActivityResultRegistry in place of the activity's own through LocalActivityResultRegistryOwner,
 * taps the gallery button and waits for onQrScanned to get the decoded text. NATIVE graphics mode
 * lets Robolectric draw and compress the bitmap with real pixel data.
 */
package com.telbenex.im.feature.scan

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.telbenex.im.ui.components.generateQrBitmap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The plain Application class is used in place of any application declared in the manifest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanQRCodeScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun aPictureOfMyQrCodeIsReadIntoOnQrScanned() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The content MyQRCodeScreen writes for uid 42, saved as the picture the gallery returns.
        val picture = File(app.cacheDir, "my_qr.png")
        // The bitmap is 600 pixels as passed to generateQrBitmap, and PNG is lossless, so the file
        // holds the code exactly as it was drawn.
        picture.outputStream().use { generateQrBitmap("im-demoapp://user?uid=42", 600).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Every launch through this registry, whatever the contract and input, is answered at once
        // with the file's Uri as if the user had picked it, and no picker activity starts.
        val gallery = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Uri.fromFile(picture))
            }
        }
        // This stays null until the callback runs, and the wait below polls it for up to 10
        // seconds.
        var scanned: String? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CompositionLocalProvider(
                LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                    override val activityResultRegistry = gallery
                },
            ) {
                ScanQRCodeScreen(onBack = {}, onQrScanned = { scanned = it }, onMyQrCode = {})
            }
        }
        rule.onNodeWithText("从相册选择").performClick()
        rule.waitUntil(10_000) { scanned != null }
        // The decoded text must match the encoded content character for character.
        assertEquals("im-demoapp://user?uid=42", scanned)
    }
}
