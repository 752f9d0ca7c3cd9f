package com.valsalia.android.ui.recording

import android.net.ConnectivityManager
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelStore
import com.valsalia.android.tunnel.RecordingAnswer
import com.valsalia.android.ui.annasAccess
import com.valsalia.android.ui.dashboard.BetaDashboardUi
import com.valsalia.android.ui.dashboard.DashboardModel
import com.valsalia.android.ui.factoryModel
import com.valsalia.android.ui.showInActivity
import com.valsalia.android.ui.theme.ValsaLiaTheme
import com.valsalia.core.storage.RecordingStore
import com.valsalia.stubs.host.AppStart
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Record rail button over the recording the dashboard builds: a recording started after its consent, stopped by
 * hand, its names' roads checked into the document, and sent to Central with a note.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val central = AppStart.hosts()
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + main)

    @After
    fun stop() {
        scope.cancel()
        main.close()
        AppStart.stop(central)
    }

    @Test
    fun aRecordingStartedAfterConsentAndStoppedByHandHasItsRoadsCheckedAndIsSentWithANote() {
        val app = RuntimeEnvironment.getApplication()
        // No road under the tunnel on this machine: the direct legs are not asked.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        val dashboard = BetaDashboardUi.model(app, scope, annasAccess(central, "credential"), { "admin" }, factoryModel(ViewModelStore(), "recording"))
        val model = (dashboard as DashboardModel).recording!!
        val store = RecordingStore(File(app.filesDir, "recording"))
        model.noteAccount(true, 1L)
        // The tunnel's side of the line: it joins, and on the stop leaves its journal, one name in it, beside the mark.
        model.noteLine(object : RecordingLine {
            override fun start(startedAtEpoch: Double, answer: (RecordingAnswer?) -> Unit) = answer(RecordingAnswer.On)
            override fun stop(startedAtEpoch: Double, answer: (RecordingAnswer?) -> Unit) {
                store.trafficRecordingJournalFile.writeText(
                    """{"k":"head","format":1,"startedAt":$startedAtEpoch,"engine":"awg","dropped":0,"flushedAt":$startedAtEpoch,""" +
                        """"captureStoppedAt":0,"udp53Sessions":1,"dnsAnswersSeen":1,"dnsAnswersParsed":1}""" +
                        "\n" + """{"k":"dns","name":"localhost","addresses":["127.0.0.1"],"at":$startedAtEpoch}""" + "\n",
                )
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
        rule.waitUntil(30_000) { model.phase == RecordingModel.Phase.Ready }
        val document = model.document!!
        assertTrue(document, document.contains("== two roads ==\n1 of 1 names in the plan"))
        assertTrue(document, document.contains("localhost [road unknown] → own road: "))
        rule.onNodeWithTag("log-send-note").performTextInput("the news site stalled")
        rule.onNodeWithTag("log-send-send").performClick()
        rule.waitUntil(10_000) { model.send.sent }
    }
}
