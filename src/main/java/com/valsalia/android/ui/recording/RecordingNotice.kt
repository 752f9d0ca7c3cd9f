package com.valsalia.android.ui.recording

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.valsalia.android.R
import com.valsalia.android.ui.MainActivity
import com.valsalia.core.models.TrafficRecording
import com.valsalia.core.storage.RecordingStore
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.math.abs

/**
 * The ongoing notification of a traffic recording: a countdown while time
 * remains, the time-is-up card once it has run out. Tapping it opens the app.
 */
object RecordingNotice {
    /** The card's title. */
    const val TITLE = "Recording traffic"

    /** The running card's one line. */
    const val RUNNING_LINE = "Open Fernpath to stop it sooner and send it."

    /** The expired card's one line. */
    const val OVER_LINE = "Time is up. Open Fernpath to send the recording."

    const val CHANNEL_NAME = "Traffic recording"
    const val CHANNEL = "recording"
    /**
     * The two cards use different ids, so postOver must cancel the running card itself before
     * posting the over card.
     */
    const val RUNNING_ID = 3
    const val OVER_ID = 4

    /** The full SDK level from which the card asks to be promoted as ongoing. */
    const val LIVE_UPDATES_FROM = 3600001

    /** What the card says, as data: its words and, while time remains, the
     * deadline it counts down to. */
    data class Face(
        val text: String,
        val countdownTo: Instant?,
        val promoted: Boolean,
    ) {
        /**
         * Declared outside the constructor, so the title takes no part in equals, hashCode or
         * copy.
         */
        val title: String get() = TITLE
    }

    /** Posts the time-is-up card when the marked recording has run out, is the
     * caller's own (if it names one) and the claim still holds. */
    fun postOverAside(
        context: Context,
        mine: Double?,
    ) {
        val store = RecordingStore(File(context.filesDir, "recording"))
        val marked = store.getTrafficRecordingStartedAtEpoch()
        val now = Instant.now()
        val claim = RecordingNoticeClaim(store.container)
        // The claim is asked last, only after the mark, owner and deadline checks pass, so a
        // skipped post never uses it up.
        if (!overAside(marked, mine, now) { claim.claim(it) }) return
        postOver(context)
    }

    /** The decision of [postOverAside], apart from its IO: post only when the
     * mark exists, matches [mine] when that is given, the recording's deadline
     * has passed, and the claim still holds. */
    fun overAside(
        marked: Double?,
        mine: Double?,
        now: Instant,
        claim: (Double) -> Boolean,
    ): Boolean {
        marked ?: return false
        // A tolerance rather than equality for the stored doubles: 1000.0004 still matches 1000.0.
        if (mine != null && !(abs(marked - mine) < 0.001)) return false
        // At the deadline exactly, isBefore is false, so the card posts.
        if (now.isBefore(TrafficRecording.deadline(RecordingStore.instantOf(marked)))) {
            return false
        }
        return claim(marked)
    }

    /** Replaces the running card with the time-is-up card. */
    fun postOver(context: Context) {
        // Without a NotificationManager nothing is cancelled or posted, and no error is raised.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.cancel(RUNNING_ID)
        nm.notify(OVER_ID, notification(context, overFace(deviceSdk()), Instant.now()))
    }

    private fun channel(context: Context): String {
        val nm = context.getSystemService(NotificationManager::class.java)
        // The channel is only created when missing; an existing channel is left untouched.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            // An ongoing card that beeps is a card people mute.
            ch.setSound(null, null)
            ch.enableVibration(false)
            nm.createNotificationChannel(ch)
        }
        return CHANNEL
    }

    fun notification(
        context: Context,
        face: Face,
        now: Instant,
    ): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every card.
        // SINGLE_TOP brings back a MainActivity already on top instead of stacking another.
        val open =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val builder =
            Notification
                .Builder(context, channel(context))
                .setContentTitle(face.title)
                .setContentText(face.text)
                .setSmallIcon(R.drawable.ic_ms_radio_button_checked)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
        // When is set to the deadline, so the count-down chronometer shows the time left.
        val end = face.countdownTo
        if (end != null) {
            builder
                .setWhen(end.toEpochMilli())
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
            // The countdown card goes away by itself at the deadline.
            val left = Duration.between(now, end).toMillis()
            // No timeout is set once the deadline is reached, so a late post is not handed zero or
            // a negative value.
            if (left > 0L) {
                builder.setTimeoutAfter(left)
            }
        } else {
            builder.setShowWhen(false)
        }
        if (face.promoted) {
            // Only requested when promotes holds for the level the caller passed in.
            // An API 36 call, reached by reflection: the SDK this builds against lacks it.
            Notification.Builder::class.java.getMethod("setRequestPromotedOngoing", Boolean::class.javaPrimitiveType)
                .invoke(builder, true)
        }
        return builder.build()
    }

    /** The running face while time remains, else the over face. */
    fun face(
        endsAt: Instant,
        now: Instant,
        sdkFull: Int,
    ): Face =
        if (now.isBefore(endsAt)) {
            // API 35 packs to 3,500,000, under LIVE_UPDATES_FROM, so it is never promoted. From
            // API 36 the level comes from SDK_INT_FULL.
            Face(RUNNING_LINE, endsAt, promotes(sdkFull))
        } else {
            // When now equals endsAt, the card shows the over face.
            overFace(sdkFull)
        }

    /** The time-is-up face: the over line and no countdown. */
    fun overFace(sdkFull: Int): Face = Face(OVER_LINE, null, promotes(sdkFull))

    /** Whether this full SDK level gets the promoted-ongoing request. */
    fun promotes(sdkFull: Int): Boolean = sdkFull >= LIVE_UPDATES_FROM

    /** The device's full SDK level. */
    fun deviceSdk(): Int =
        fullSdk(Build.VERSION.SDK_INT) { Build.VERSION::class.java.getField("SDK_INT_FULL").getInt(null) }

    /** The full SDK level: read from [sdkIntFull] on API 36 and up, else packed
     * as `sdkInt * 100000`. */
    fun fullSdk(
        sdkInt: Int,
        sdkIntFull: () -> Int,
    ): Int = if (sdkInt >= 36) sdkIntFull() else sdkInt * 100_000
}
