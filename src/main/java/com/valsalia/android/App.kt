package com.valsalia.android

import android.app.Application
import com.valsalia.android.central.CentralDoors
import com.valsalia.android.crash.CrashStart
import com.valsalia.android.home.HomeTokenSeam
import com.valsalia.android.home.ZrTokenBridge
import com.valsalia.android.journal.Journal
import com.valsalia.android.journal.LaunchLine
import com.valsalia.android.journal.MemoryWarning
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.update.UpdateJobs
import com.valsalia.core.logic.ActivityLog

/**
 * The application, in the app's process and in `:tunnel`: each holds one [store], and starts its
 * journal and crash reporting. The app's own process alone also takes the launch line, the memory
 * warnings, the home token bridge, Central's doors and the daily update job; `:tunnel` never
 * touches the token library.
 */
class App : Application() {
    /** This process's one device store. */
    val store: DeviceStore by lazy { DeviceStore(this) }

    override fun onCreate() {
        super.onCreate()
        Journal.install(this)
        CrashStart.start(this)
        if (Journal.sourceOf(Journal.processName(), packageName) != ActivityLog.Source.App) return
        LaunchLine.say()
        registerComponentCallbacks(MemoryWarning.ofTheApp)
        HomeTokenSeam.bridge = ZrTokenBridge
        CentralDoors.install(this)
        UpdateJobs.ensureDaily(this)
    }
}
