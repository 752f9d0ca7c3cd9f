package com.valsalia.core.client

import com.valsalia.core.models.AssistantAsk
import com.valsalia.core.models.AssistantChunk
import com.valsalia.stubs.central.CentralStandIn
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** Central's client against the stand-in for Central (stubs/central), seeded from central-seed.json. */
class CentralClientTest {
    private lateinit var central: CentralStandIn

    @Before
    fun start() {
        central = CentralStandIn.start()
    }

    @After
    fun stop() = central.stop()

    private fun client(token: String?) = CentralClient(central.baseURL.toHttpUrl(), token, "0.16.7", OkHttpClient(), { "credential" })

    private suspend fun signIn(device: String = "Phone") = client(null).login("anna@valsalia.test", "anna-password", "pub", device)

    private fun refusal(block: suspend () -> Unit): Throwable = try {
        runBlocking { block() }
        fail("expected a refusal")
        throw AssertionError()
    } catch (e: Exception) {
        e
    }

    @Test
    fun signInThenLoadServersWithTheBearerAndVersionHeaders() = runBlocking {
        val phone = client(signIn().deviceToken)
        assertEquals(listOf(1L, 2L), phone.myServers().map { it.id })
        // With the history on (off by default), the stand-in records the client version each sign-in came with.
        phone.setLoginHistory(true)
        signIn("Tablet")
        assertEquals("0.16.7", phone.mySignIns().logins.single().client)
        // Without a token the call is refused before anything is sent.
        assertEquals(CentralClientError.Unauthorized, refusal { client(null).myServers() })
    }

    @Test
    fun refusalsBecomeTypedErrors() {
        val wrong = refusal { client(null).login("anna@valsalia.test", "wrong", "pub", "Phone") } as CentralClientError.Server
        assertEquals(401 to APIErrorCode.InvalidCredentials, wrong.statusCode to wrong.code)
        val phone = runBlocking { signIn("Phone") }
        val tablet = runBlocking { signIn("Tablet") }
        val taken = refusal { client(phone.deviceToken).changeEmail("boris@valsalia.test", "anna-password") } as CentralClientError.Server
        assertEquals(409 to APIErrorCode.EmailTaken, taken.statusCode to taken.code)
        assertEquals(APIErrorMessage.friendly(APIErrorCode.EmailTaken), taken.friendlyMessage())
        runBlocking { client(phone.deviceToken).revokeDevice(tablet.deviceID) }
        assertEquals(CentralClientError.Unauthorized, refusal { client(tablet.deviceToken).meInfo() })
    }

    @Test
    fun connectIntentReadsItsTopLevelCode() = runBlocking {
        val phone = client(signIn().deviceToken)
        assertEquals(CentralClient.IntentResult.Ready, phone.connectIntent(1, "awg"))
        assertEquals(CentralClient.IntentResult.NodeUnavailable, phone.connectIntent(2, "awg"))
        assertEquals(CentralClient.IntentResult.StaleList, phone.connectIntent(99, "awg"))
    }

    @Test
    fun splitRoutesSendsItsVersionAndReadsNotModified() = runBlocking {
        val phone = client(signIn().deviceToken)
        val routes = phone.splitRoutes(null)
        assertNotNull(routes?.version)
        assertNull(phone.splitRoutes(routes?.version))
    }

    @Test
    fun theAssistantStreamReadsItsDataLines() = runBlocking {
        val phone = client(signIn().deviceToken)
        val chunks = phone.assistantBriefStream(AssistantAsk(tunnel = "up", node = "Loopback One", question = "Why slow?")).toList()
        val prompt = chunks.first() as AssistantChunk.Prompt
        val done = chunks.last() as AssistantChunk.Done
        val deltas = chunks.filterIsInstance<AssistantChunk.Delta>().joinToString("") { it.text }
        assertEquals(listOf(deltas.trim(), prompt.text), listOf(done.brief.text, done.brief.prompt))
        // An error line in the stream ends it as a transport error.
        assertTrue(refusal { phone.assistantBriefStream(AssistantAsk(style = "fancy")).toList() } is CentralClientError.Transport)
    }

    @Test
    fun checkTargetsSendTheCountry() = runBlocking {
        val phone = client(signIn().deviceToken)
        assertEquals(listOf(1L), phone.checkTargets(1, "NL").map { it.targetID })
        assertEquals(listOf(1L, 2L), phone.checkTargets(1, "RU").map { it.targetID })
    }
}
