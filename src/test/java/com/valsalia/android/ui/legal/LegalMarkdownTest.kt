package com.valsalia.android.ui.legal

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ApplicationProvider
import com.valsalia.android.ui.showInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shipped legal documents, read from the assets and drawn as the Markdown they are. */
@RunWith(RobolectricTestRunner::class)
class LegalMarkdownTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val assets = ApplicationProvider.getApplicationContext<Context>().assets

    @Test fun theTitleIsTheOpeningHeading() {
        assertEquals("Terms of Use", legalTitle(LegalDocument.Terms.read(assets)!!))
        assertEquals("Privacy Policy", legalTitle(LegalDocument.PrivacyPolicy.read(assets)!!))
        assertNull(legalTitle("Words first.\n\n# A later heading"))
    }

    @Test fun theBodyDrawsListsAndEmphasisWithoutTheirMarks() {
        val policy = LegalDocument.PrivacyPolicy.read(assets)!!
        showInActivity { LegalMarkdownBody(policy, withTitle = false) }

        rule.onAllNodesWithText("Privacy Policy").assertCountEquals(0)
        rule.onAllNodesWithText("•").assertCountEquals(3)
        rule.onAllNodesWithText("**", substring = true).assertCountEquals(0)
        val line = rule.onNodeWithText("Account data: your email address", substring = true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].single()
        val bold = line.spanStyles.single { it.item.fontWeight == FontWeight.Bold }
        assertEquals("Account data:", line.text.substring(bold.start, bold.end))
        assertTrue(line.text.endsWith("your devices and your settings."))
    }
}
