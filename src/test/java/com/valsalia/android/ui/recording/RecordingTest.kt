package com.valsalia.android.ui.recording

import com.valsalia.android.ui.annasAccess
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.valsalia.android.tunnel.RecordingAnswer
import com.valsalia.android.ui.journal.LogSendModel
import com.valsalia.android.ui.showInActivity
import com.valsalia.android.ui.theme.ValsaLiaTheme
import com.valsalia.core.storage.RecordingStore
import com.valsalia.stubs.central.CentralStandIn
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Record rail button: a recording started after its consent, stopped by hand and sent to Central with a note. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val central = CentralStandIn.start()
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + main)

    @After
    fun stop() {
        scope.cancel()
        main.close()
        central.stop()
    }

    @Test
    fun aRecordingStartedAfterConsentAndStoppedByHandIsSentWithANote() {
        val access = annasAccess(central, "credential")
        val store = RecordingStore(Files.createTempDirectory("recording").toFile())
        val model = RecordingModel(
            scope = scope, files = StoreRecordingFiles(store),
            facts = object : RecordingFacts {
                override fun deviceHeader(now: Instant) = emptyList<String>()
                override fun network(): String? = null
                override fun tape() = emptyList<com.valsalia.core.logic.ActivityLog.Entry>()
                override fun probeAddresses(since: Instant) = emptySet<String>()
                override fun provider(): String? = null
            },
            allowed = { true },
            legs = { error("the road checks are not asked here") },
            send = { document, gone ->
                LogSendModel(access, scope, { "" }, {}, Dispatchers.IO, gate = { null }, onGone = gone, payload = document)
            },
            say = {}, io = Dispatchers.IO,
        )
        model.noteAccount(true, 1L)
        // The tunnel's side of the line: it joins, and on the stop leaves its journal beside the mark.
        model.noteLine(object : RecordingLine {
            override fun start(startedAtEpoch: Double, answer: (RecordingAnswer) -> Unit) = answer(RecordingAnswer.On)
            override fun stop(startedAtEpoch: Double, answer: (RecordingAnswer) -> Unit) {
                store.trafficRecordingJournalFile.writeText("journal of $startedAtEpoch\n")
                answer(RecordingAnswer.Stopped)
            }
        })
        showInActivity {
            ValsaLiaTheme {
                Column {
                    RecordRailButton(model)
                    RecordingConsentAlert(model)
                    RecordingSendSheet(model)
                }
            }
        }
        rule.onNodeWithTag(RecordingTags.RAIL).performClick()
        rule.onNodeWithTag(RecordingTags.ALERT_START).performClick()
        rule.waitUntil(5_000) { model.isRecording && store.getTrafficRecordingStartedAtEpoch() != null }
        rule.onNodeWithTag(RecordingTags.RAIL).performClick()
        rule.waitUntil(5_000) { model.document?.startsWith("journal of") == true }
        rule.onNodeWithTag("log-send-note").performTextInput("the news site stalled")
        rule.onNodeWithTag("log-send-send").performClick()
        rule.waitUntil(10_000) { model.send.sent }
    }
}
