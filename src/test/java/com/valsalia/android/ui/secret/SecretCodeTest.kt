package com.valsalia.android.ui.secret

import android.app.Application
import android.content.ClipboardManager
import android.view.WindowManager
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.valsalia.android.ui.showInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecretCodeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun aCodeIsRevealedOnASecureWindowAndCopied() {
        val tags = SecretTags.Default
        val scenario = showInActivity { SecretCode(Secret("AB12-CD34"), ::signInMessage) }
        rule.onNodeWithTag(tags.mask).assertTextEquals(SECRET_MASK)
        rule.onNodeWithTag(tags.show).performClick()
        rule.onNodeWithTag(tags.value).assertTextEquals("AB12-CD34")
        rule.onNodeWithTag(tags.square).assertExists()
        scenario.onActivity { assertNotEquals(0, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) }
        rule.onNodeWithTag(tags.copy).performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals("AB12-CD34", clipboard!!.primaryClip!!.getItemAt(0).text)
        rule.onNodeWithTag(tags.hide).performClick()
        rule.onNodeWithTag(tags.mask).assertExists()
        scenario.onActivity { assertEquals(0, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) }
    }
}
