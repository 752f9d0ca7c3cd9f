/*
 * Stand-in for the part of Android's service host that Robolectric leaves out (README, "Stand-ins"):
 * Robolectric only records the services an app starts or binds. ServiceHost hands them to a service
 * built by Robolectric, as the system does: one instance per service class, created once, each
 * recorded start then given to onStartCommand; a bind is answered with the built service's onBind.
 * A service the manifest puts in a process of its own (`:tunnel`) runs in the test's, which the
 * ActivityManager then lists under that process's name; as Android starts that process, the test's
 * takes its name and the providers the manifest puts there are created before the service.
 */
package com.valsalia.stubs.host

import android.app.ActivityManager
import android.app.Service
import android.content.ContentProvider
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowApplication

object ServiceHost {
    private val built = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private val binds = ArrayList<Intent>()

    private val app get() = RuntimeEnvironment.getApplication()

    @Suppress("UNCHECKED_CAST")
    private fun controller(component: ComponentName): ServiceController<out Service> = built.getOrPut(component.className) {
        val process = app.packageManager.getServiceInfo(component, 0).processName
        if (process != app.packageName) {
            val am = app.getSystemService(ActivityManager::class.java)!!
            shadowOf(am).setProcesses(am.runningAppProcesses.orEmpty() + ActivityManager.RunningAppProcessInfo(process, Process.myPid(), null))
            ShadowApplication.setProcessName(process)
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
                .filter { it.processName == process }
                .forEach { Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
        }
        Robolectric.buildService(Class.forName(component.className) as Class<out Service>).create()
    }

    /** The running service of [type], built on first use. */
    fun <S : Service> service(type: Class<S>): S = type.cast(controller(ComponentName(app, type)).get())

    /** Gives each start the app made since the last call to its service (Robolectric records binds among them); how many there were. */
    fun deliver(): Int {
        var n = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return n
            if (binds.any(intent::filterEquals)) continue
            val component = intent.component ?: continue
            controller(component).get().onStartCommand(intent, 0, ++startId)
            n++
        }
    }

    /** Answers binds to [type] with its built service's binder for [intent]. */
    fun bindable(type: Class<out Service>, intent: Intent) {
        val component = ComponentName(app, type)
        binds += intent
        val binder = controller(component).get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        // An unbind is not told to the app as a lost service, as on Android (Robolectric tells it by default).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    /** Destroys every built service and takes their process off the running list, as the system does when it ends. */
    fun destroyAll() {
        built.values.reversed().forEach { it.destroy() }
        val am = app.getSystemService(ActivityManager::class.java)!!
        shadowOf(am).setProcesses(am.runningAppProcesses.orEmpty().filter { it.processName == app.packageName })
        built.clear()
        binds.clear()
        ShadowApplication.setProcessName(app.packageName)
    }
}
