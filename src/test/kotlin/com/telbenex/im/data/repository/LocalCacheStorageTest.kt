/*
 * Puts 4096 bytes in Coil's image disk cache and 2048 bytes in a chat attachment, then clears
 * FILES and IMAGES in turn and reads the usage before and after each step. clear returns the
 * number of bytes it removed.
 */
package com.telbenex.im.data.repository

import android.app.Application
import coil.Coil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// General settings → local cache: clearing one category (chat attachments) leaves the other
// (the image cache), and the usage the dialog shows follows what is on disk.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalCacheStorageTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun clearingOneCategoryLeavesTheOther() {
        val images = Coil.imageLoader(context).diskCache!!
        val editor = images.openEditor("https://example.invalid/a.jpg")!!
        images.fileSystem.write(editor.data) { write(ByteArray(4096)) }
        editor.commit()
        // The path is built from cacheDir, the value 7L, a message id, the source URL and the file
        // name; the file exists only after writeAttachment runs.
        val attachment = LocalCacheStorage.attachmentPath(context.cacheDir, 7L, "m1", "https://example.invalid/f.pdf", "f.pdf")
        runBlocking { LocalCacheStorage.writeAttachment(attachment) { it.writeBytes(ByteArray(2048)) } }

        val before = LocalCacheStorage.usage(context)
        assertEquals(2048L, before.fileBytes)
        // This is only a lower bound: the image cache may use more space than the bytes written.
        assertTrue(before.imageBytes >= 4096L)

        assertEquals(2048L, LocalCacheStorage.clear(context, setOf(LocalCacheCategory.FILES)))
        assertFalse(attachment.exists())
        val afterFiles = LocalCacheStorage.usage(context)
        assertEquals(0L, afterFiles.fileBytes)
        // Clearing files leaves the image cache size exactly as it was.
        assertEquals(before.imageBytes, afterFiles.imageBytes)

        LocalCacheStorage.clear(context, setOf(LocalCacheCategory.IMAGES))
        assertEquals(0L, LocalCacheStorage.usage(context).totalBytes)
    }
}
