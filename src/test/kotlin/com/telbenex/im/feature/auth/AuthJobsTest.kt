/*
 * Drives sign-up, login, password reset, logout and account deletion through the screens' view
 * models against the StubBackend that ScreenJobs starts, then checks the shared AppContainer
 * session. View models run on the main looper, so each step that sends a request is followed by
 * ScreenJobs.waitFor until its state changes. Each test makes a fresh account with newName, so no
 * test depends on another test's users.
 */
package com.telbenex.im.feature.auth

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.feature.ScreenJobs
import com.telbenex.im.feature.ScreenJobs.backend
import com.telbenex.im.feature.ScreenJobs.newName
import com.telbenex.im.feature.ScreenJobs.waitFor
import com.telbenex.im.feature.profile.DeleteAccountViewModel
import com.telbenex.im.feature.profile.ProfileViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Log in, register behind the local captcha, reset a password, log out, delete the account: through the screens' view models. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Reading the lazy property starts StubBackend once for the class, before any test
            // runs.
            backend
        }
    }

    /**
     * A getter, so it reads AppContainer's session manager each time.
     */
    private val session get() = AppContainer.sessionManager

    /** The login form as the user fills it; returns the view model after it finished. */
    private fun logIn(account: String, password: String): Pair<LoginViewModel, Boolean> {
        // Fills the form field by field and ticks the agreement. Only the login callback sets
        // success, and loading turning false means an answer came back either way.
        val login = LoginViewModel()
        login.onAccountChange(account)
        login.onPasswordChange(password)
        login.onAgreeChange(true)
        var success = false
        login.login { success = true }
        waitFor("login answered") { !login.state.value.loading }
        return login to success
    }

    @Test
    fun registerWithTheSmsCodeThenLogOutAndLogInAgain() {
        val (name, phone) = newName()
        val register = RegisterViewModel()
        register.updatePhone(phone)
        // The screen opens the captcha only when this passes, and sends once it is answered.
        assertTrue(register.validateBeforeSendingCode())
        // Passing captchaVerified = true gets past the check that the screen's captcha would
        // satisfy; without it sendCode refuses, as a later test shows.
        register.sendCode(captchaVerified = true)
        waitFor("code sent") { register.state.value.codeSent }
        register.updateSmsCode(backend.smsCode(phone)!!)
        register.updateUsername(name)
        register.updatePassword("abc123")
        var registered = false
        register.register { registered = true }
        waitFor("registered") { registered }
        // Registering also logs in: the session is live without a separate login.
        assertTrue(session.loggedIn.value)
        assertEquals(name, session.username)

        // Logout takes effect at once, with no wait on the looper.
        ProfileViewModel().logout()
        assertFalse(session.loggedIn.value)
        // The login form starts with the last account.
        assertEquals(name, LoginViewModel().state.value.account)
        assertTrue(logIn(name, "abc123").second)
        assertTrue(session.loggedIn.value)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        val (name, phone) = newName()
        ScreenJobs.loggedIn(name, phone)
        // ScreenJobs.loggedIn registers and logs in through the repository; logging out here
        // leaves an existing account to log into.
        AppContainer.authRepository.logout()
        val (login, success) = logIn(name, "wrong99")
        assertFalse(success)
        // The form shows the server's message text as its error.
        assertEquals("账号或密码错误", login.state.value.error)
        assertFalse(session.loggedIn.value)
    }

    @Test
    fun sendingACodeWithoutTheCaptchaIsRefused() {
        val register = RegisterViewModel()
        register.updatePhone(newName().second)
        // The request is refused before anything is sent, so there is nothing to wait for.
        register.sendCode()
        assertEquals("请先完成安全验证", register.state.value.codeMessage)
        assertFalse(register.state.value.sendingCode)
    }

    @Test
    fun resetAForgottenPasswordThenLogInWithIt() {
        val (name, phone) = newName()
        ScreenJobs.loggedIn(name, phone)
        AppContainer.authRepository.logout()
        val forget = ForgetPasswordViewModel()
        forget.onPhoneChange(phone)
        assertTrue(forget.validateBeforeSendingCode())
        forget.sendCode()
        // A countdown above zero is taken as the sign that the code was sent.
        waitFor("code sent") { forget.state.value.leftSeconds > 0 }
        forget.onCodeChange(backend.smsCode(phone)!!)
        forget.onPasswordChange("new456")
        var reset = false
        forget.reset { reset = true }
        waitFor("reset") { reset }
        // Once the reset is done, the old password is refused.
        assertFalse(logIn(name, "abc123").second)
        assertTrue(logIn(name, "new456").second)
    }

    @Test
    fun aDeletedAccountIsLoggedOutAndCannotLogIn() {
        val (name, phone) = newName()
        ScreenJobs.loggedIn(name, phone)
        val delete = DeleteAccountViewModel()
        delete.deleteAccount()
        // Nothing happens until the risks are confirmed.
        assertEquals("请先勾选确认已阅读注销风险", delete.state.value.message)
        delete.toggleAgreed()
        delete.deleteAccount()
        waitFor("deleted") { delete.state.value.deleted }
        assertFalse(session.loggedIn.value)
        assertFalse(logIn(name, "abc123").second)
    }
}
