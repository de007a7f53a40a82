/*
 * Renders LegalDocumentScreen in a Robolectric activity and checks that the user agreement and
 * then the privacy policy show their text, with heading marks removed and list items bulleted. The
 * document type is Compose state, so assigning it recomposes the same screen and no second
 * activity is built.
 */
package com.telbenex.im.feature.legal

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.telbenex.im.core.legal.LegalDocumentType
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegalDocumentScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun agreementAndPrivacyPolicyShowTheirShippedText() {
        // Held in snapshot state so that the later assignment switches the shown document in
        // place.
        var type by mutableStateOf(LegalDocumentType.USER_AGREEMENT)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { LegalDocumentScreen(type, onBack = {}) }
        // Headings lose their "##", list items get a bullet.
        rule.onNodeWithText("使用规范").assertExists()
        rule.onNodeWithText("• 账号仅限本人使用，不得出借、转让或出售。").assertExists()
        // The compose rule waits for idle before each finder, so the recomposition for the new
        // type has run by the next check.
        type = LegalDocumentType.PRIVACY_POLICY
        rule.onNodeWithText("我们收集的信息").assertExists()
    }
}
