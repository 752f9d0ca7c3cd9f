package com.valsalia.android.store

import android.app.Application
import com.valsalia.core.models.HomeNode
import com.valsalia.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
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
    fun theTokenIsSealedOnDiskAndAKeystoreRefusalIsADeviceStoreException() {
        val store = DeviceStore(context)
        store.saveDeviceToken("tok")
        // What is on disk is sealed, not the plain value, and another instance (another process) opens it.
        assertFalse(File(context.filesDir, "store/device_token").readBytes().decodeToString().contains("tok"))
        assertEquals("tok", DeviceStore(context).loadDeviceToken())
        AndroidKeyStoreStandIn.refusing = true
        try {
            store.loadDeviceToken()
            fail("the refusal was not passed on")
        } catch (e: DeviceStoreException) {
            assertTrue(e.cause != null)
        }
    }

    @Test
    fun signingOutHoldsAutoConnectEvenThroughTheNextSignIn() {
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
        // Only a press lets the hold go, not a sign-in.
        store.saveDeviceToken("next")
        assertTrue(store.autoConnectHeld)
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
