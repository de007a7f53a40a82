package com.telbenex.im.feature.browser

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A plain Application: the browser needs no part of the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BrowserActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // The app opens links from its activity's context, as a chat screen does.
    private val caller = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun opensAnHttpPageInItsWebView() {
        openInAppBrowser(caller, "http://example.com/help")
        val intent = shadowOf(caller).nextStartedActivity
        val activity = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals("http://example.com/help", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun refusesOtherSchemesAndUserInfo() {
        // openInAppBrowser starts nothing for them ...
        for (url in listOf("javascript:alert(1)", "file:///sdcard/a.html", "https://user:pw@example.com/")) {
            openInAppBrowser(caller, url)
            assertNull(url, shadowOf(caller).nextStartedActivity)
        }
        // ... and an intent that names one anyway closes the browser before it loads anything.
        val crafted = Intent(app, BrowserActivity::class.java).putExtra("browser_url", "file:///data/data/x")
        val activity = Robolectric.buildActivity(BrowserActivity::class.java, crafted).setup().get()
        assertTrue(activity.isFinishing)
        assertNull(activity.webView)
    }
}
