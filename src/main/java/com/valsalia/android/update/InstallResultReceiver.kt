package com.valsalia.android.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.IntentCompat

/**
 * Receives the package installer's status broadcasts for our sessions and
 * turns them into [InstallEvent]s.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != "com.valsalia.android.update.INSTALL_RESULT") return

        // A missing session id reads as -1, and a missing status reads as a failure.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, ApkInstaller.NO_SESSION)
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )

        // Every result is tied to the attempt that owns the session.
        val (attempt, quiet) = ApkInstaller.flightOf(sessionId) ?: run {
            // A status for a session that no attempt owns is only logged; it neither ends an
            // attempt nor publishes an event.
            Log.i(TAG, "status $status of session $sessionId: no attempt in flight has it")
            return
        }
        Log.i(TAG, "attempt $attempt, session $sessionId: status $status")

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_INTENT,
                    Intent::class.java,
                )

                // Quiet is checked first, so a quiet attempt is abandoned even when a dialog is
                // available.
                if (quiet) {
                    // A quiet attempt must not show a dialog, so it is abandoned
                    // and reported as failed.
                    Log.i(
                        TAG,
                        "attempt $attempt: the system asks for the person; a quiet attempt is abandoned",
                    )
                    ApkInstaller.abandon(context.packageManager.packageInstaller, sessionId)
                    finish(attempt, InstallEvent.Failed(attempt, PackageInstaller.STATUS_PENDING_USER_ACTION))
                } else if (confirm != null) {
                    // Pending action does not call finish, so the attempt stays in flight until
                    // the session's next status.
                    InstallEvents.publish(InstallEvent.NeedsConfirmation(attempt, confirm))
                    show(context, confirm)
                } else {
                    // No dialog to show, so the session cannot proceed.
                    Log.w(TAG, "attempt $attempt: pending user action with no dialog to show")
                    ApkInstaller.abandon(context.packageManager.packageInstaller, sessionId)
                    finish(attempt, InstallEvent.Failed(attempt, PackageInstaller.STATUS_PENDING_USER_ACTION))
                }
            }

            PackageInstaller.STATUS_SUCCESS ->
                finish(attempt, InstallEvent.Succeeded(attempt))

            // An aborted session is reported as aborted, not as failed.
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                finish(attempt, InstallEvent.Aborted(attempt))

            else -> finish(attempt, InstallEvent.Failed(attempt, status))
        }
    }

    private fun show(context: Context, confirm: Intent) {
        try {
            // A receiver's context is not an activity, so the copy needs FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (error: RuntimeException) {
            // A dialog that cannot start must not crash the receiver;
            // NeedsConfirmation has already been published.
            Log.w(TAG, "the install dialog did not start (${error.javaClass.simpleName})")
            return
        }
    }

    private fun finish(attempt: Int, event: InstallEvent) {
        // The attempt is ended before the event goes out, so a collector reacting to it finds the
        // attempt already ended.
        ApkInstaller.end(attempt)
        InstallEvents.publish(event)
    }

    private companion object {
        const val TAG = "InstallResult"
    }
}
