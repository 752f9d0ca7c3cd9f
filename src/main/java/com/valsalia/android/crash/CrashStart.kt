/*
 * Starts the Sentry Android SDK for the current process and scrubs each event before it leaves.
 * start works out whether this process is the tunnel source, builds a CrashOptions from that one
 * flag, and passes it to configure inside SentryAndroid.init's callback. configure copies each
 * switch onto the SDK options and registers beforeSend, which sends every event through scrub.
 * scrub changes the event in place rather than copying it.
 */
package com.valsalia.android.crash

import android.app.Application
import com.valsalia.android.journal.Journal
import com.valsalia.core.logic.ActivityLog
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import java.io.File

/** Starts crash reporting for this process. */
object CrashStart {

    /** Where reports go, unless the `valsalia.crash.dsn` setting points them at this machine. */
    private const val DSN =
        "https://PUBLIC_KEY@o0.ingest.sentry.example/PROJECT_ID"

    /** Starts the SDK here, in this process. */
    fun start(app: Application): Boolean {
        // The process name and the package name together decide the source; only the tunnel case
        // changes the switches.
        val process = Journal.sourceOf(Journal.processName(), app.packageName)
        val tunnel = process == ActivityLog.Source.Tunnel
        val switches = CrashOptions.of(tunnel)
        SentryAndroid.init(app) { options ->
            configure(options, switches, app.cacheDir)
        }
        // Returns true unconditionally.
        return true
    }

    /** What the SDK is told, in one place. */
    internal fun configure(options: SentryAndroidOptions, switches: CrashOptions, cacheDir: File) = with(options) {
        // A JVM system property, when set, replaces the built-in DSN.
        dsn = System.getProperty("valsalia.crash.dsn") ?: DSN
        environment = CrashReporting.ENVIRONMENT
        isDebug = switches.debug
        isSendDefaultPii = switches.sendDefaultPii
        isEnableNetworkEventBreadcrumbs = switches.networkEventBreadcrumbs
        isAttachScreenshot = switches.attachScreenshot
        isAttachViewHierarchy = switches.attachViewHierarchy
        tracesSampleRate = switches.tracesSampleRate
        isAnrEnabled = switches.anr
        isTombstoneEnabled = switches.tombstones
        isEnableNdk = switches.ndk
        isAttachRawTombstone = switches.attachRawTombstone
        isAttachAnrThreadDump = switches.attachAnrThreadDump
        isEnableAutoSessionTracking = switches.autoSessionTracking
        isEnableActivityLifecycleBreadcrumbs = switches.activityLifecycleBreadcrumbs
        isEnableAppLifecycleBreadcrumbs = switches.appLifecycleBreadcrumbs
        isEnableAppComponentBreadcrumbs = switches.appComponentBreadcrumbs
        isEnableSystemEventBreadcrumbs = switches.systemEventBreadcrumbs
        isEnableUserInteractionBreadcrumbs = switches.userInteractionBreadcrumbs
        isEnableUserInteractionTracing = switches.userInteractionTracing
        isEnableAutoActivityLifecycleTracing = switches.activityLifecycleTracing
        isEnableFramesTracking = switches.framesTracking
        logs.isEnabled = switches.logs
        // Besides the enabled flag, a before-send hook returning null drops any log record that
        // still gets through.
        if (!switches.logs) logs.setBeforeSend { _ -> null }
        if (!switches.metrics) metrics.setBeforeSend { _, _ -> null }
        isSendClientReports = switches.sendClientReports
        // A null cacheDirectory leaves the SDK's own cache path alone; "sentry" would resolve to
        // the app cache dir plus /sentry.
        switches.cacheDirectory?.let { cacheDirPath = File(cacheDir, it).absolutePath }
        // The qualifier is needed because inside with(options) a bare beforeSend would name the
        // options' own property.
        setBeforeSend(this@CrashStart.beforeSend)
    }

    private val beforeSend = SentryOptions.BeforeSendCallback { event, _ -> scrub(event) }

    /** Strips exception and message text and masks thread names before an event is sent. */
    internal fun scrub(event: SentryEvent): SentryEvent {
        // Null text stays null; any other text becomes TEXT_REMOVED.
        event.exceptions?.forEach { it.value = CrashScrub.text(it.value) }
        event.message?.let {
            it.message = CrashScrub.text(it.message)
            it.formatted = CrashScrub.text(it.formatted)
            // Each param is replaced one for one, so ["a", null] becomes [TEXT_REMOVED, null].
            it.params = it.params?.map(CrashScrub::text)
        }
        event.threads?.forEach { it.name = CrashScrub.threadName(it.name) }
        // The same event is always returned, so scrubbing never drops an event.
        return event
    }
}
