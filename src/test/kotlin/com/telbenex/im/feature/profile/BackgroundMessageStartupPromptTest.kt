/*
 * Shows BackgroundMessageStartupPrompt to a logged-in user who has background receiving off. It
 * checks that the prompt appears after a delay, that a tap calls onEnable once, and that the
 * prompt stays hidden once enabled and again after enabling is switched back off. enabled is
 * Compose state, so changing it recomposes the same prompt.
 */
package com.telbenex.im.feature.profile

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackgroundMessageStartupPromptTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun offersBackgroundReceivingOnceToALoggedInUserWithoutIt() {
        var enabled by mutableStateOf(false)
        // Counts onEnable calls; one tap must give exactly one.
        var requests = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            BackgroundMessageStartupPrompt(isLoggedIn = true, isBackgroundEnabled = enabled, userId = 7L, onEnable = { requests++ })
        }
        // It waits a moment after the screen is up before asking.
        rule.waitUntil(3_000) { rule.onAllNodesWithText("开启后台消息").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("开启后台消息").performClick()
        assertEquals(1, requests)
        // Enabling it, and the user's answer, keep the prompt away.
        enabled = true
        rule.onNodeWithText("开启后台消息").assertDoesNotExist()
        enabled = false
        // Lets a second of real time pass, beyond any delay, before checking that the earlier
        // answer still keeps the prompt away.
        Thread.sleep(1_000)
        rule.waitForIdle()
        rule.onNodeWithText("开启后台消息").assertDoesNotExist()
    }
}
