/*
 * Each test logs a new user into the app in @Before. It then changes a profile or settings value
 * through its view model and reads it back through a new object: a new SessionManager, a new view
 * model, the server, or a new repository. Those new objects read what was stored, which is what a
 * new process would see. The password test also logs out and in again through AppContainer's auth
 * repository.
 */
package com.telbenex.im.feature.profile

import android.graphics.Bitmap
import android.net.Uri
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.repository.ChatAppearanceRepository
import com.telbenex.im.data.repository.NotificationSettingsRepository
import com.telbenex.im.domain.model.ChatAppearancePreset
import com.telbenex.im.feature.ScreenJobs
import com.telbenex.im.feature.ScreenJobs.backend
import com.telbenex.im.feature.ScreenJobs.newName
import com.telbenex.im.feature.ScreenJobs.waitFor
import com.telbenex.im.ui.components.generateQrBitmap
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** My profile and its settings pages, through their view models; "after a restart" reads what a new process would. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Reads backend once before any test, so whatever its first read sets up is done
            // before the first test starts.
            backend
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by logIn for each test; the password test reuses the name to log in again.
     */
    private lateinit var name: String
    private lateinit var phone: String

    @Before
    fun logIn() {
        newName().let { (n, p) -> name = n; phone = p }
        ScreenJobs.loggedIn(name, phone)
    }

    @Test
    fun aChangedNicknameShowsOnTheProfileAfterARestart() {
        val edit = EditNicknameViewModel()
        // The padding is trimmed on save, since the later assertions expect the name without
        // spaces.
        edit.onNicknameChange("  小兔  ")
        edit.save()
        waitFor("saved") { edit.state.value.saved }
        // A new SessionManager reads the nickname from storage rather than from the app's session
        // object.
        assertEquals("小兔", SessionManager(app).nickname)
        val profile = ProfileViewModel()
        waitFor("refreshed") { !profile.state.value.loading }
        assertEquals("小兔", profile.state.value.nickname)
        // The profile shows the phone used at registration.
        assertEquals(phone, profile.state.value.phone)
    }

    @Test
    fun aPickedPictureBecomesTheAvatar() {
        val picture = File(app.cacheDir, "avatar.png")
        // Any decodable image serves here; a 300-pixel QR bitmap saved as PNG is used as the
        // picture.
        picture.outputStream().use { generateQrBitmap("avatar", 300).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val avatar = ChangeAvatarViewModel()
        avatar.uploadPicked(app, Uri.fromFile(picture))
        // Stops on success or on a message; the assertion prints the message if the upload failed.
        waitFor("uploaded") { avatar.state.value.saved || avatar.state.value.message != null }
        assertTrue(avatar.state.value.message, avatar.state.value.saved)
        val url = AppContainer.sessionManager.avatar
        assertTrue(url, url.startsWith("http"))
        // The session's avatar must equal what the server returns on a new profile read.
        assertEquals(url, runBlocking { AppContainer.profileRepository.refreshProfile() }.getOrThrow().avatar)
    }

    @Test
    fun aChangedPasswordIsTheOneThatLogsIn() {
        val change = ChangePasswordViewModel()
        // The old password must match the one the user registered with for the change to go
        // through.
        change.onOldChange("abc123")
        change.onNewChange("xyz789")
        change.onConfirmChange("xyz789")
        var changed = false
        // The lambda is the success callback; the wait ends on it, or on a message once loading
        // stops.
        change.submit { changed = true }
        waitFor("changed") { changed || change.state.value.message != null && !change.state.value.loading }
        assertTrue(change.state.value.message, changed)
        // Logs out so that the two login attempts below depend only on the server.
        AppContainer.authRepository.logout()
        assertFalse(runBlocking { AppContainer.authRepository.login(name, "abc123") }.isSuccess)
        assertTrue(runBlocking { AppContainer.authRepository.login(name, "xyz789") }.isSuccess)
    }

    @Test
    fun privacyChoicesAreKeptByTheServer() {
        val privacy = PrivacySettingsViewModel()
        // Settings and presence load separately, and edits wait until both are in.
        waitFor("loaded") { privacy.state.value.settingsLoaded && privacy.state.value.presenceLoaded }
        privacy.setAllowPhoneSearch(false)
        // Each change is awaited before the next, so the first one's saving flag is not mistaken
        // for the second's.
        waitFor("saved") { !privacy.state.value.saving }
        privacy.setPresenceVisible(false)
        waitFor("saved") { !privacy.state.value.saving }
        val reopened = PrivacySettingsViewModel()
        waitFor("loaded") { reopened.state.value.settingsLoaded && reopened.state.value.presenceLoaded }
        assertFalse(reopened.state.value.allowPhoneSearch)
        // Id search was not touched and stays allowed, so only the changed option flipped.
        assertTrue(reopened.state.value.allowIdSearch)
        assertFalse(reopened.state.value.presenceVisible)
    }

    @Test
    fun notificationAndAppearanceChoicesSurviveARestart() {
        val notifications = NotificationSettingsViewModel()
        notifications.setSoundEnabled(false)
        val appearance = ChatAppearanceViewModel()
        appearance.selectThemeMode("dark")
        appearance.select(ChatAppearancePreset.Mint)
        // Checked with no wait, so these setters must store the value before returning.
        assertFalse(NotificationSettingsRepository(app).settings.value.soundEnabled)
        val restarted = ChatAppearanceRepository(app)
        assertEquals("dark", restarted.themeMode.value)
        // The preset is read for this user's uid, so it is kept per user.
        assertEquals(ChatAppearancePreset.Mint, restarted.current(AppContainer.sessionManager.uid))
    }
}
