package com.valsalia.android.store

import android.app.Application
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.HomeNode
import com.valsalia.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun install() = AndroidKeyStoreStandIn.install()

    @After
    fun release() {
        AndroidKeyStoreStandIn.refusing = false
    }

    @Test
    fun theDeviceStoreKeepsEachKindOfValueAcrossInstances() {
        DeviceStore(context).apply {
            saveDeviceToken("tok")
            selectedServerID = 7
            lanBypass = true
            transportChoice = TransportChoice.Pinned("vless-reality")
            russianRouting = RussianRouting.OnlyRussia
            lastRequest = LastRequest.Country("de", 13335)
            splitRoutesLastFetched = Instant.ofEpochMilli(1_000)
            settings { it.manualStops = 2 }
        }
        val again = DeviceStore(context)
        assertTrue(again.isSignedIn)
        assertEquals(7L, again.selectedServerID)
        assertTrue(again.lanBypass && again.settings { it.deviceSettings.lanBypass })
        assertEquals(TransportChoice.Pinned("vless-reality"), again.transportChoice)
        assertEquals(RussianRouting.OnlyRussia, again.russianRouting)
        assertEquals(LastRequest.Country("DE", 13335), again.lastRequest)
        assertEquals(Instant.ofEpochMilli(1_000), again.splitRoutesLastFetched)
        assertEquals(2, again.settings { it.manualStops })
        // What is on disk is sealed, not the plain value.
        assertFalse(File(context.filesDir, "store/device_token").readBytes().decodeToString().contains("tok"))
    }

    @Test
    fun aKeystoreRefusalIsADeviceStoreException() {
        val store = DeviceStore(context)
        store.saveDeviceToken("tok")
        AndroidKeyStoreStandIn.refusing = true
        try {
            store.loadDeviceToken()
            fail("the refusal was not passed on")
        } catch (e: DeviceStoreException) {
            assertTrue(e.cause != null)
        }
    }

    @Test
    fun signingOutHoldsAutoConnectUntilTheNextSignIn() {
        val store = DeviceStore(context)
        store.saveDeviceToken("tok")
        store.autoConnect = true
        store.saveLastLoginEmail("a@b.c")
        assertEquals(DeviceStore.SignOutHold.Held, store.holdForSignOut())
        assertTrue(store.autoConnectHeld)
        store.signOut()
        assertFalse(store.isSignedIn || store.autoConnect)
        // The hold is written even while the Keystore refuses, since it is kept in plain.
        AndroidKeyStoreStandIn.refusing = true
        assertEquals(DeviceStore.SignOutHold.Held, store.holdForSignOut())
        AndroidKeyStoreStandIn.refusing = false
        assertTrue(DeviceStore(context).autoConnectHeld)
        store.saveDeviceToken("next")
        assertFalse(store.autoConnectHeld)
    }

    @Test
    fun theHomeNodeStoreUpsertsRemovesAndRefusesWhatItCannotRead() {
        val store = HomeNodeStore.open(context)
        store.upsertHomeNode(HomeNode("a", "Home", "pub", locked = false))
        // The same key under another id replaces the row.
        store.upsertHomeNode(HomeNode("b", "Home 2", "pub", locked = true))
        store.saveHomeNodeToken("t", "b")
        store.saveHomeIdentity(byteArrayOf(1, 2))
        val snapshot = HomeNodeStore.open(context).snapshot()
        assertEquals(listOf("b"), snapshot.nodes.map { it.id })
        assertEquals(mapOf("b" to "t"), snapshot.tokens)
        assertArrayEquals(byteArrayOf(1, 2), store.loadHomeIdentity())
        store.forgetNode("b")
        assertTrue(store.homeNodes.isEmpty())
        assertNull(store.loadHomeNodeToken("b"))
        File(context.filesDir, "home").listFiles()!!.forEach { it.writeBytes(byteArrayOf(9, 9, 9)) }
        try {
            store.snapshot()
            fail("an unreadable store was read")
        } catch (_: HomeNodeStoreUnreadable) {
        }
    }
}
