package com.valsalia.android.crash

import android.app.Application
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.Message
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryThread
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashStartTest {
    @Test
    fun anEventLeavesWithItsTextsRemovedAndThreadNamesMasked() {
        val options = SentryAndroidOptions()
        CrashStart.configure(options, CrashOptions.of(tunnel = true), File("cache"))
        assertTrue(options.cacheDirPath!!.startsWith(File("cache", CrashOptions.TUNNEL_CACHE_DIRECTORY).absolutePath))
        val event = SentryEvent().apply {
            exceptions = listOf(SentryException().apply { type = "IOException"; value = "token abc at 10.0.0.1" })
            message = Message().apply { message = "user %s"; formatted = "user a@b.c"; params = listOf("a@b.c") }
            threads = listOf(SentryThread().apply { name = "db.host:5432 worker-3" })
        }
        val sent = options.beforeSend!!.execute(event, Hint())!!
        assertEquals(CrashScrub.TEXT_REMOVED, sent.exceptions!!.single().value)
        assertEquals("IOException", sent.exceptions!!.single().type)
        assertEquals(listOf(CrashScrub.TEXT_REMOVED), sent.message!!.params)
        assertEquals(CrashScrub.TEXT_REMOVED, sent.message!!.formatted)
        assertEquals("${CrashScrub.MASKED} worker-3", sent.threads!!.single().name)
        assertNull(CrashScrub.text(null))
    }
}
