/*
 * Drives two Compose screens under Robolectric against the shared test backend from ScreenJobs.
 * One test signs a fresh user in and asks the backend for a PC login QR. It confirms that QR on
 * PcLoginConfirmScreen and checks the backend status, then opens the same qrId again and expects a
 * single message through LocalMessageSink. The other test publishes a forced version, runs the
 * update check through AppContainer and shows UpdatePromptDialog, to see that a download starts
 * without a tap and that no postpone button exists.
 */
package com.telbenex.im.feature.scan

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.UpdateCheckResult
import com.telbenex.im.feature.ScreenJobs
import com.telbenex.im.feature.ScreenJobs.backend
import com.telbenex.im.feature.ScreenJobs.newName
import com.telbenex.im.feature.update.ApkUpdateActions
import com.telbenex.im.feature.update.UpdatePromptDialog
import com.telbenex.im.ui.feedback.LocalMessageSink
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PcLoginAndUpdateTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * setup() takes a bare ComponentActivity through its start-up lifecycle before the content is
     * set, and the empty compose rule then finds that composition.
     */
    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    @Test
    fun aScannedPcLoginIsAllowedFromThePhone() {
        // The pair from newName is destructured into name and phone, so the confirm screen runs
        // with a signed-in session.
        newName().let { (name, phone) -> ScreenJobs.loggedIn(name, phone) }
        // What the desktop shows: demoapp://scan?qrId=…, which the scanner hands on as the qrId.
        val qrId = Uri.parse(backend.createPcLoginQr()).getQueryParameter("qrId")!!
        var handled = false
        show { PcLoginConfirmScreen(qrId, onBack = {}, onLoginHandled = { handled = true }) }
        // The button can appear only after the screen has loaded, so the test polls for up to 10
        // seconds before clicking.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("允许登录").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("允许登录").performClick()
        rule.waitUntil(10_000) { handled }
        // pcLoginStatus returns a pair whose first part is the status string.
        assertEquals("CONFIRMED", backend.pcLoginStatus(qrId).first)
        // The used code scanned again: the page tells why it can't go on.
        val shown = mutableListOf<String>()
        // A local message sink collects every message the screen emits, so the exact list can be
        // asserted.
        show { CompositionLocalProvider(LocalMessageSink provides { shown += it }) { PcLoginConfirmScreen(qrId, onBack = {}, onLoginHandled = {}) } }
        rule.waitUntil(10_000) { shown.isNotEmpty() }
        // Exactly one message is expected, so a second message would fail this equality.
        assertEquals(listOf("二维码已失效，请在电脑端刷新"), shown)
    }

    @Test
    fun aForcedUpdateDownloadsByItselfAndCannotBePutOff() {
        // The 16-byte apk only has to exist for publishing; forceUpdate = true is the flag under
        // test.
        backend.publishVersion(99_999, "9.9.9", "修复问题", forceUpdate = true, apk = ByteArray(16))
        val result = runBlocking { AppContainer.updateRepository.checkLatest() }.getOrThrow()
        // If the check found no update, this cast throws and the test fails there.
        val latest = (result as UpdateCheckResult.HasUpdate).latest
        assertTrue(latest.forceUpdate)
        // A forced update is also expected to be held as the current value of requiredUpdate.
        assertEquals(latest, AppContainer.updateRepository.requiredUpdate.value)
        val downloads = mutableListOf<String>()
        show {
            // The lambda records the version name of each download the dialog starts.
            UpdatePromptDialog(latest, onDismiss = {}, actions = ApkUpdateActions(false, 0f, null) { downloads += it.versionName })
        }
        // Nothing is clicked before this wait, so any recorded download was started by the dialog
        // itself.
        rule.waitUntil(5_000) { downloads.isNotEmpty() }
        assertEquals(listOf("9.9.9"), downloads)
        // The absence of 稍后 shows that a forced update gives no way to postpone it.
        rule.onNodeWithText("稍后").assertDoesNotExist()
    }
}
