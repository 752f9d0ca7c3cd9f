/*
 * The start of the program under Robolectric, the Android host here (README, "Starting the program"). It does the
 * host's part and no more: Central's, the Keystore's and the crash reports' stand-ins, the launcher's intent for the
 * activity the manifest names for MAIN/LAUNCHER of the app as installed (signed, PackageCalls), the services the app
 * starts or binds handed to Robolectric-built ones (ServiceHost), the main looper, and a picture of the window at each
 * screen reached. The native
 * stand-ins are on java.library.path as surefire starts the JVM (pom.xml, native.dir).
 *
 *     mvn -B test-compile surefire:test@default-test -Dtest=StartApp   (-Dstart.seconds=N: run N seconds, 10 unless set)
 */
package com.valsalia.stubs.host

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.content.Intent
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.valsalia.android.central.Central
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.crash.CrashStart
import com.valsalia.android.tunnel.TunnelMessenger
import com.valsalia.android.tunnel.ValsaLiaVpnService
import com.valsalia.android.ui.AppViewModel
import com.valsalia.stubs.central.CentralStandIn
import com.valsalia.stubs.crash.CrashReceiver
import com.valsalia.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowApplication

object AppStart {
    /** Where the window's pictures go. */
    val screens = File("target/screens")

    /** The crash reports' receiver [hosts] started, which a start after it sends its reports to. */
    var crashes: CrashReceiver? = null

    /**
     * Installs the Keystore stand-in and starts Central's, which the app then reaches through its debug base URL, the
     * crash reports' receiver, named in the DSN setting, and the app's crash reporting, which reports there; the app's
     * binds to the VPN service's state are answered by the service ServiceHost builds.
     */
    fun hosts(): CentralStandIn {
        AndroidKeyStoreStandIn.install()
        val central = CentralStandIn.start()
        crashes = CrashReceiver.start()
        Central.debugBaseURLSource = { System.getProperty("valsalia.central.url") }
        // The witness and the volume a session's check asks through the tunnel, and the carry's download: Central's
        // stand-in; the name the tunnel's names check looks up: one this machine resolves.
        System.setProperty("valsalia.witness.url", central.baseURL)
        System.setProperty("valsalia.volume.url", central.baseURL + "speedtest/down")
        System.setProperty("valsalia.lookup.name", "localhost")
        // The off-tunnel reach's witness, the witness's fallback door and the recording's direct DNS: this machine too
        // (Central's port, where no DNS answers).
        val port = java.net.URI(central.baseURL).port
        System.setProperty("valsalia.reach.witness", "127.0.0.1:$port")
        System.setProperty("valsalia.witness.fallback.url", central.baseURL)
        System.setProperty("valsalia.direct.dns", "127.0.0.1:$port")
        // Robolectric makes an App for each test, but statics outlive it: the process's Central endpoint, made over an
        // earlier test's store, would send that test's device token.
        CentralEndpoint::class.java.getDeclaredField("process").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        ServiceHost.bindable(ValsaLiaVpnService::class.java, Intent(app, ValsaLiaVpnService::class.java).setAction(TunnelMessenger.ACTION_BIND_STATE))
        // Robolectric made the application, and App's crash start, before the DSN setting named the receiver.
        crashStart()
        return central
    }

    /**
     * Starts the app's crash reporting as App does, under the app's own process name: this process also hosts `:tunnel`,
     * whose name the service's build gave it and its work keeps reading (ServiceHost), and under which a start would take
     * the tunnel's settings and cache.
     */
    fun crashStart() {
        val app = RuntimeEnvironment.getApplication()
        val named = Application.getProcessName()
        ShadowApplication.setProcessName(app.packageName)
        CrashStart.start(app)
        ShadowApplication.setProcessName(named)
    }

    /** Ends what [hosts] started. */
    fun stop(central: CentralStandIn) {
        ServiceHost.destroyAll()
        Central.debugBaseURLSource = null
        central.stop()
        crashes?.stop()
    }

    /** Starts the activity the manifest names for MAIN/LAUNCHER of the app as installed, through the intent the launcher sends. */
    fun launch(): ActivityScenario<Activity> {
        val app = RuntimeEnvironment.getApplication()
        InstalledApp.signed(app)
        val main = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "the manifest names no MAIN/LAUNCHER activity" }
        return ActivityScenario.launch(main)
    }

    /** The wall time and the main looper's clock when that clock began to follow the wall clock, and its last reading. */
    private var since = 0L to 0L
    private var seen = Long.MAX_VALUE

    /**
     * Runs the main looper for [ms], as the app's main thread would, with each service start delivered; its clock
     * follows the wall clock, so the work posted for later comes due as on a device.
     */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ServiceHost.deliver()
            val now = System.currentTimeMillis()
            // A test's sandbox sets the clock back: from here it follows the wall clock.
            if (SystemClock.uptimeMillis() < seen) since = now to SystemClock.uptimeMillis()
            val behind = since.second + now - since.first - SystemClock.uptimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0, behind)))
            seen = SystemClock.uptimeMillis()
            Thread.sleep(10)
        }
    }

    /** The view model the activity holds under its key. */
    fun modelOf(activity: Activity): AppViewModel =
        ViewModelProvider(activity as ComponentActivity)[AppViewModel.VIEW_MODEL_KEY, AppViewModel::class.java]

    /** The screen the app shows. */
    fun screenOf(activity: Activity): String = modelOf(activity).screen.toString()

    /** Draws the window of [activity] into target/screens/[name].png. */
    fun shot(activity: Activity, name: String): File {
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        screens.mkdirs()
        return File(screens, "$name.png").also { file -> file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}

/** The program started as the launcher starts it; a picture of the window at each screen it reaches. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ApkReads::class, ApkSigners::class])
class StartApp {
    @Test
    fun start() {
        val central = AppStart.hosts()
        try {
            AppStart.launch().use { scenario ->
                var shown: String? = null
                var reached = 0
                val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "10").toLong() * 1000
                while (System.currentTimeMillis() < end) {
                    AppStart.run(200)
                    scenario.onActivity { activity ->
                        val screen = AppStart.screenOf(activity)
                        if (screen != shown) {
                            shown = screen
                            println("StartApp: ${AppStart.shot(activity, "${++reached}-$screen")}")
                        }
                    }
                }
            }
        } finally {
            AppStart.stop(central)
        }
    }
}
