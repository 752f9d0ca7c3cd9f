package com.valsalia.android.ui.messages

import android.app.Application
import com.valsalia.android.central.CentralAccess
import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.MessagesResponse
import com.valsalia.stubs.central.CentralStandIn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The inbox, read from Central only while its page is open, and forgotten at sign-out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessagesModelTest {
    private val central = CentralStandIn.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun stop() {
        scope.cancel()
        central.stop()
    }

    private suspend fun signedIn(): CentralClient {
        val url = central.baseURL.toHttpUrl()
        val token = CentralClient(url, null, "0.16.7", OkHttpClient(), { null })
            .login("anna@valsalia.test", "anna-password", "pub", "Phone").deviceToken
        return CentralClient(url, token, "0.16.7", OkHttpClient(), { null })
    }

    private suspend fun settled(model: MessagesModel) = withTimeout(10_000) { while (model.loading) delay(10) }

    @Test fun openingThePageReadsTheInboxAndQuietsTheBadge() = runBlocking {
        val client = signedIn()
        val model = MessagesModel(CentralAccess.on { client }, scope)
        model.noteAccount(client.meInfo())
        assertEquals(1, model.unread)

        model.refresh()
        assertNull(model.messages)
        model.onOpened()
        settled(model)

        assertEquals("New sign-in", model.messages!!.single().title)
        assertEquals(0, model.unread)
        assertEquals(0L, client.meInfo().unreadMessages)
    }

    @Test fun aFetchStillInFlightAtSignOutNeverLands() = runBlocking {
        val answer = CompletableDeferred<MessagesResponse>()
        val asked = CompletableDeferred<Unit>()
        val model = MessagesModel(object : CentralAccess {
            @Suppress("UNCHECKED_CAST")
            override suspend fun <T> call(block: suspend (CentralClient) -> T): T {
                asked.complete(Unit)
                return answer.await() as T
            }
        }, scope)
        model.onOpened()
        asked.await()
        model.forget()
        answer.complete(signedIn().myMessages())
        delay(200)

        assertNull(model.messages)
        assertEquals(0, model.unread)
    }
}
