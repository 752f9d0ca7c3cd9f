package com.valsalia.android.ui.consent

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valsalia.android.ui.showInActivity
import com.valsalia.android.ui.theme.ValsaLiaTheme
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The consent gate: the shipped privacy notice under its own title, acknowledged by one button. */
@RunWith(RobolectricTestRunner::class)
class ConsentScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun theGateShowsTheNoticeAndAcknowledges() {
        var accepted = false
        showInActivity { ValsaLiaTheme { ConsentScreen(onAccept = { accepted = true }, readOnly = false) } }

        rule.onAllNodesWithText("Privacy notice").assertCountEquals(1)
        rule.onNodeWithText("to pick working routes", substring = true).assertExists()
        rule.onNodeWithTag(ConsentTags.ACTION).performClick()
        assertTrue(accepted)
    }
}
