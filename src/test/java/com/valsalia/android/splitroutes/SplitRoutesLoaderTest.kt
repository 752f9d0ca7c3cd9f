package com.valsalia.android.splitroutes

import android.app.Application
import com.valsalia.android.central.CentralAccess
import com.valsalia.core.client.CentralClient
import com.valsalia.core.config.SplitRoutesStamp
import com.valsalia.core.config.SplitRoutesStore
import com.valsalia.stubs.central.CentralStandIn
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The split-routes check against the Central stand-in: fetched, then not asked until due, then asked again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SplitRoutesLoaderTest {
    @Test
    fun aFetchedListIsKeptAndOnlyAskedAgainWhenDue() = runBlocking {
        val central = CentralStandIn.start()
        try {
            fun client(token: String?) = CentralClient(central.baseURL.toHttpUrl(), token, "0.16.7", OkHttpClient(), { null })
            val token = client(null).login("anna@valsalia.test", "anna-password", "pub", "Phone").deviceToken
            val stamp = object : SplitRoutesStamp { override var splitRoutesLastFetched: Instant? = null }
            val store = SplitRoutesStore(Files.createTempDirectory("split").toFile())
            var now = Instant.parse("2026-12-15T12:00:00Z")
            val loader = SplitRoutesLoader(store, stamp, CentralAccess.on { client(token) }) { now }

            assertTrue(loader.refresh() is SplitRoutesLoader.Outcome.Fetched)
            assertEquals("2026-12-01", store.load()?.version)
            assertEquals(now, stamp.splitRoutesLastFetched)
            val fetched = now
            now += Duration.ofHours(1)
            loader.refresh()
            // Not due: Central isn't asked, so the stamp stands.
            assertEquals(fetched, stamp.splitRoutesLastFetched)
            now += Duration.ofHours(24)
            // The stored version goes out with the ask, and Central has nothing newer: the list stays.
            loader.refresh()
            assertEquals(now, stamp.splitRoutesLastFetched)
            assertEquals("2026-12-01", store.load()?.version)
        } finally {
            central.stop()
        }
    }
}
