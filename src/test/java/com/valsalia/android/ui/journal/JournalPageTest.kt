package com.valsalia.android.ui.journal

import com.valsalia.android.ui.annasAccess
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.valsalia.android.journal.Journal
import com.valsalia.android.ui.showInActivity
import com.valsalia.android.ui.shown
import com.valsalia.android.ui.waitFor
import com.valsalia.stubs.central.CentralStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The log page over this process's own journal, sending to the Central stand-in. */
@RunWith(RobolectricTestRunner::class)
class JournalPageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val central = CentralStandIn.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @After fun stop() {
        scope.cancel()
        central.stop()
    }

    @Test fun theLogIsReadClearedAndSentWithANote() {
        val app = RuntimeEnvironment.getApplication()
        // Built as the dashboard builds it.
        val model = JournalModel(
            scope = scope,
            exportDir = File(app.cacheDir, "shared-logs"),
            provenance = JournalModel.provenance(),
            central = annasAccess(central),
        )
        Journal.say("ValsaLiaUI", "the tunnel came up")
        showInActivity { JournalPage(model, onBack = {}) }
        rule.waitFor { model.entries.any { it.text == "the tunnel came up" } }
        rule.shown(JournalTags.text(model.entries.indexOfFirst { it.text == "the tunnel came up" })).assertTextContains("the tunnel came up")

        rule.shown(JournalTags.CLEAR).performClick()
        rule.shown(JournalTags.EMPTY)
        Journal.say("ValsaLiaUI", "after the clear")
        rule.shown(JournalTags.REFRESH).performClick()
        rule.shown(JournalTags.text(0)).assertTextContains("after the clear")

        rule.shown(JournalTags.SEND).performClick()
        rule.shown(JournalTags.SEND_NOTE).performTextReplacement("It dropped at nine.")
        rule.shown(JournalTags.SEND_BUTTON).performClick()
        rule.waitFor { !model.sending!!.shown }
        rule.shown(JournalTags.REFRESH).performClick()
        rule.waitFor { model.entries.any { it.text.startsWith("log sent: ") } }
    }
}
