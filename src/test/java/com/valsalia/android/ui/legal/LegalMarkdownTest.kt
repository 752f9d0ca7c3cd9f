package com.valsalia.android.ui.legal

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.font.FontWeight
import com.valsalia.android.ui.showInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A legal document's Markdown: its title is its opening heading, and its body is drawn without the marks. */
@RunWith(RobolectricTestRunner::class)
class LegalMarkdownTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val policy = """
        # Privacy Policy

        What is kept:

        - **Account data:** your email address, your devices and your settings.
        - **Service data:** which servers answered.
        - Crash reports.
    """.trimIndent()

    @Test fun theTitleIsTheOpeningHeading() {
        assertEquals("Privacy Policy", legalTitle(policy))
        assertNull(legalTitle("Words first.\n\n# A later heading"))
    }

    @Test fun theBodyDrawsListsAndEmphasisWithoutTheirMarks() {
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
