package com.valsalia.android.settings

import android.app.Application
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.store.DeviceStore
import com.valsalia.core.client.CentralClient
import com.valsalia.core.logic.SettingsStore
import com.valsalia.core.models.ClientMode
import com.valsalia.core.models.DeviceSettings
import com.valsalia.stubs.central.CentralStandIn
import com.valsalia.stubs.keystore.AndroidKeyStoreStandIn
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsSyncTest {
    private lateinit var central: CentralStandIn
    private val scope = CoroutineScope(Dispatchers.IO)

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        central = CentralStandIn.start()
    }

    @After
    fun stop() {
        scope.cancel()
        central.stop()
    }

    @Test
    fun aPullAdoptsCentralsCopyAndAChangeMadeHereIsPushed() = runBlocking {
        val token = CentralClient(central.baseURL.toHttpUrl(), null, "0.16.7", OkHttpClient(), { null })
            .login("anna@valsalia.test", "anna-password", "pub", "Phone").deviceToken
        val client = CentralClient(central.baseURL.toHttpUrl(), token, "0.16.7", OkHttpClient(), { null })
        client.putSettings(DeviceSettings(mode = ClientMode.Manual, countries = listOf("NL")), SettingsStore.Setting.entries.toSet())
        val store = DeviceStore(RuntimeEnvironment.getApplication()).apply { saveDeviceToken(token) }
        val sync = SettingsSync(scope, store, CentralAccess.on { client }, marker = store)

        assertEquals(SettingsStore.PullVerdict.Adopted(changed = true), sync.pull())
        assertEquals(listOf("NL"), store.settings { it.deviceSettings.countries })

        sync.push { it.deviceSettings = it.deviceSettings.copy(mode = ClientMode.Auto, lanBypass = true) }
        // The change is marked sent once Central has answered the push, a moment after Central holds it.
        val sent = { store.settings { it.settingsChangedHere } == store.settings { it.settingsSentChange } }
        withTimeout(5.seconds) { while (client.getSettings().mode != ClientMode.Auto || !sent()) delay(20) }
        assertEquals(true, client.getSettings().lanBypass)
    }
}
