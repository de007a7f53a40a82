/*
 * Tests what SessionManager stores for a Context: each test logs in with saveLogin, then builds a
 * new SessionManager on the same Context to read the stored state back, as after a restart.
 */
package com.telbenex.im.core.session

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// A plain Application: the session needs only a Context, not the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only the token varies; the other login fields stay fixed so that the profile assertion can
     * compare against them.
     */
    private fun loggedIn(token: String = "t1") = SessionManager(context).apply {
        saveLogin(token, 42L, "小明", "xiaoming", null, "13800000000", "xiaoming")
    }

    @Test
    fun savedLoginSurvivesRestart() {
        loggedIn()
        val restarted = SessionManager(context)
        assertTrue(restarted.loggedIn.value && restarted.hasCurrentSession())
        assertEquals("t1", restarted.token)
        // The null passed to saveLogin comes back as an empty string in the profile.
        assertEquals(SessionProfile(42L, "xiaoming", "小明", "", "13800000000"), restarted.profile.value)
    }

    @Test
    fun expireIfCurrentExpiresOnlyTheCurrentToken() {
        val session = loggedIn("t2")
        // A token other than the current one expires nothing: the call returns false and the
        // session stays logged in.
        assertFalse(session.expireIfCurrent("t1"))
        assertTrue(session.loggedIn.value)
        assertTrue(session.expireIfCurrent("t2"))
        assertFalse(session.loggedIn.value)
        // The expiry is stored, not only held in memory.
        assertFalse(SessionManager(context).loggedIn.value)
        assertEquals(0L, session.uid)
    }

    @Test
    fun logoutKeepsTheLastAccountUnlessForgotten() {
        val session = loggedIn()
        session.logout()
        assertEquals("xiaoming", SessionManager(context).lastLoginAccount)
        loggedIn().logout(forgetAccount = true)
        assertNull(SessionManager(context).lastLoginAccount)
        assertNull(SessionManager(context).token)
    }
}
