package com.valsalia.android.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The handoff to the system installer. One attempt is in flight at a time: its number,
 * the session carrying it, whether it is quiet and whether it is committing are one
 * thing behind one lock.
 */
object ApkInstaller {
    const val ACTION_INSTALL_RESULT = "com.valsalia.android.update.INSTALL_RESULT"

    // The silent builder is in the Android 12 API surface.
    const val FIRST_SILENT_SDK = Build.VERSION_CODES.S

    /** The session column of an attempt the system has not created a session for yet. */
    const val NO_SESSION = -1

    private data class Flight(
        val attempt: Int,
        val session: Int,
        val quiet: Boolean = false,
        val committing: Boolean = false,
    )

    private val lock = Any()
    private val attempts = AtomicInteger()

    private var flight: Flight? = null

    /** One thread: commits are opened, written and closed one after another. */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "zr-update-install").apply { isDaemon = true }
    }

    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(context: Context): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"),
    )

    /** Starts an assisted install of [apk]; it is never refused. */
    fun install(context: Context, apk: File): Int {
        // A non-quiet attempt never returns null from tryBegin, so this never throws.
        val attempt = tryBegin(false) ?: error("the row's attempt is never refused")
        hand(context, apk, attempt, null)
        return attempt
    }

    /**
     * Starts a quiet install of [apk], or returns null when another attempt is in flight.
     * [beforeCommit] has the last word before the session is committed.
     */
    fun installQuiet(context: Context, apk: File, beforeCommit: () -> Boolean): Int? {
        val attempt = tryBegin(true) ?: return null
        hand(context, apk, attempt, beforeCommit)
        return attempt
    }

    private fun hand(context: Context, apk: File, attempt: Int, beforeCommit: (() -> Boolean)?) {
        // The application context keeps the queued task from holding on to a caller's activity.
        val app = context.applicationContext
        worker.execute {
            try {
                commit(app, apk, attempt, beforeCommit)
            } catch (error: Exception) {
                Log.w(TAG, "attempt $attempt: the session did not reach the system (${error.javaClass.simpleName})")
                end(attempt)
                InstallEvents.publish(InstallEvent.Failed(attempt, PackageInstaller.STATUS_FAILURE))
            }
        }
    }

    /**
     * Claims a new attempt. A quiet attempt never displaces anything: it is refused while
     * any attempt is in flight. Any other attempt always takes over; a quiet attempt it
     * displaces before that one's commit is announced as taken over.
     *
     * The decision and the claim are one atomic step. The takeover event is published
     * after the lock.
     *
     * @return the attempt's number, or null when a quiet attempt is refused.
     */
    internal fun tryBegin(quiet: Boolean): Int? {
        val taken: Int?
        val attempt: Int
        synchronized(lock) {
            val current = flight
            // A quiet attempt never displaces anything, even a flight that has no session yet.
            if (current != null && quiet) {
                return null
            }
            // Only a quiet attempt that has not reached its commit is announced as taken over. A
            // displaced assisted attempt, or a quiet one already committing, gets no event.
            taken = current?.takeIf { it.quiet && !it.committing }?.attempt
            attempt = attempts.incrementAndGet()
            flight = Flight(attempt, NO_SESSION, quiet)
        }
        // Published outside the lock so listeners cannot block or re-enter the claim.
        taken?.let { InstallEvents.publish(InstallEvent.TakenOver(it)) }
        return attempt
    }

    fun busy(): Boolean = synchronized(lock) { flight != null }

    /** The attempt carried by [session], and whether it is quiet. */
    internal fun flightOf(session: Int): Pair<Int, Boolean>? = synchronized(lock) {
        // NO_SESSION never matches, so a pending flight is never reported for a session id.
        flight?.takeIf { session != NO_SESSION && it.session == session }?.let { it.attempt to it.quiet }
    }

    /** Points the current attempt at the session the system created for it. */
    internal fun sessionCreated(attempt: Int, session: Int): Boolean = synchronized(lock) {
        val current = flight
        if (current == null || current.attempt != attempt) {
            return false
        }
        // Only the still-current attempt records its session. A false return tells the caller to
        // abandon what it created.
        flight = current.copy(session = session)
        true
    }

    /** Whether the system still holds [attempt]'s session. */
    fun sessionAlive(context: Context, attempt: Int): Boolean = session(context, attempt) == InstallSession.Alive

    /**
     * Where [attempt]'s session stands: pending before the system created it, gone when
     * the attempt is no longer current or the system no longer knows the session.
     */
    fun session(context: Context, attempt: Int): InstallSession {
        val session = synchronized(lock) {
            flight?.takeIf { it.attempt == attempt }?.session
        } ?: return InstallSession.Gone

        if (session == NO_SESSION) {
            return InstallSession.Pending
        }

        return try {
            // A read of one session decides; nothing enumerates and nothing opens.
            val installer = context.packageManager.packageInstaller
            if (installer.getSessionInfo(session) != null) {
                InstallSession.Alive
            } else {
                InstallSession.Gone
            }
        } catch (error: RuntimeException) {
            Log.w(TAG, "attempt $attempt: session $session could not be asked about (${error.javaClass.simpleName})")
            InstallSession.Gone
        }
    }

    /** Closes the attempt, unless a newer one has taken its place. */
    internal fun end(attempt: Int) {
        synchronized(lock) {
            // A late end from a displaced attempt leaves the newer flight untouched.
            if (flight?.attempt == attempt) {
                flight = null
            }
        }
    }

    /** Builds and commits one session on the installer's thread. */
    private fun commit(context: Context, apk: File, attempt: Int, beforeCommit: (() -> Boolean)?) {
        val installer = context.packageManager.packageInstaller
        // Sessions left behind by earlier attempts would hold the install; all but the
        // current flight's are abandoned.
        for (session in turn(attempt) { installer.mySessions.map { it.sessionId } } ?: run {
            // This attempt lost its place before the system heard of it.
            Log.i(TAG, "attempt $attempt: taken over before its turn on the installer's thread — nothing done")
            // The flight is left alone here because it already belongs to the newer attempt.
            InstallEvents.publish(InstallEvent.Aborted(attempt))
            return
        }) {
            abandon(installer, session)
        }
        val packageName = context.packageName
        val params = sessionParams(packageName, apk.length())
        val sessionId = installer.createSession(params)
        if (!sessionCreated(attempt, sessionId)) {
            // Taken over meanwhile: the new session carries nothing.
            abandon(installer, sessionId)
            InstallEvents.publish(InstallEvent.Aborted(attempt))
            return
        }

        val session = try {
            installer.openSession(sessionId)
        } catch (error: Exception) {
            abandon(installer, sessionId)
            throw error
        }
        var committed = false

        var reason: String? = null
        try {
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out, bufferSize = 64 * 1024) }
                // The bytes are synced before the stream closes, so the session is whole before
                // the commit.
                session.fsync(out)
            }
            // Asked only after the write, so the last look is as close to the commit as possible.
            reason = withheld(attempt, beforeCommit)
            if (reason == null) {
                session.commit(statusReceiver(context).intentSender)
                committed = true
                Log.i(TAG, "attempt $attempt: session $sessionId committed")
            }
        } finally {
            // This path runs on a refusal and on a throwing write alike. Only a successful commit
            // leaves the session to the system.
            if (!committed) {
                // A throwing abandon must not skip the close.
                try {
                    session.abandon()
                } catch (error: RuntimeException) {
                    Log.w(TAG, "attempt $attempt: session $sessionId did not abandon (${error.javaClass.simpleName})")
                }
            }
            session.close()
        }
        // After a commit the flight stays in place. Here the attempt was withheld, so it is closed
        // now.
        if (reason != null) {
            Log.i(TAG, "attempt $attempt: session $sessionId abandoned before the commit — $reason")
            end(attempt)
            InstallEvents.publish(InstallEvent.Aborted(attempt))
        }
    }

    /**
     * Null when [attempt] no longer owns the flight; otherwise the sessions [ours] lists,
     * minus the one the current flight carries.
     */
    internal fun turn(attempt: Int, ours: () -> List<Int>): List<Int>? {
        val owned = synchronized(lock) { flight?.takeIf { it.attempt == attempt } != null }
        if (!owned) {
            return null
        }
        val mine = ours()
        // The flight is read again: a session that a newer attempt created in the meantime is
        // spared, not abandoned.
        return synchronized(lock) {
            val column = flight?.session
            mine.filterNot { column != null && it == column }
        }
    }

    /**
     * The last look before the commit: null to go ahead, otherwise why not. The caller's
     * [beforeCommit] answers first; only then is the ownership spent by marking the
     * attempt as committing.
     */
    internal fun withheld(attempt: Int, beforeCommit: (() -> Boolean)?): String? {
        synchronized(lock) {
            // This is checked before beforeCommit so a displaced attempt does not ask the caller
            // at all.
            if (flight?.attempt != attempt) {
                return TAKEN_OVER
            }
        }
        if (beforeCommit != null) {
            var decided = false
            try {
                // A throwing last look counts as a no.
                decided = beforeCommit()
            } catch (error: Exception) {
                Log.w(TAG, "attempt $attempt: the last look before the commit threw (${error.javaClass.simpleName})")
            }
            if (!decided) {
                return "the last look before the commit said no"
            }
        }
        // The check is repeated because a takeover can land while beforeCommit runs outside the
        // lock. Once it is admitted, tryBegin no longer announces this attempt as taken over.
        return if (admit(attempt)) null else TAKEN_OVER
    }

    private fun admit(attempt: Int): Boolean = synchronized(lock) {
        val current = flight
        if (current == null || current.attempt != attempt) {
            return false
        }
        flight = current.copy(committing = true)
        true
    }

    internal fun abandon(installer: PackageInstaller, session: Int) {
        try {
            installer.abandonSession(session)
        } catch (_: SecurityException) {
            // Not ours to abandon.
        }
    }

    internal fun resultIntent(context: Context): Intent =
        Intent(ACTION_INSTALL_RESULT).setClass(context, InstallResultReceiver::class.java)

    internal fun statusReceiver(context: Context): PendingIntent {
        // MUTABLE on 12+: PackageInstaller fills the session's status in through this intent.
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(context, REQUEST_CODE, resultIntent(context), mutable)
    }

    /** Whether [sdk] lets a session skip the user's confirmation. */
    fun silentCapable(sdk: Int = Build.VERSION.SDK_INT): Boolean = sdk >= FIRST_SILENT_SDK

    /** One full-install session for [packageName], asking for no user action where [sdk] allows it. */
    internal fun sessionParams(
        packageName: String,
        size: Long,
        sdk: Int = Build.VERSION.SDK_INT,
    ): PackageInstaller.SessionParams {
        val built = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        built.setAppPackageName(packageName)
        built.setSize(size)
        // silentCapable may be asked about another sdk. The device check guards the call itself,
        // which exists only from Android 12.
        if (silentCapable(sdk) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            built.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        return built
    }

    private const val REQUEST_CODE = 24146
    private const val TAKEN_OVER = "another attempt took over"
    private const val TAG = "ApkInstaller"
}
