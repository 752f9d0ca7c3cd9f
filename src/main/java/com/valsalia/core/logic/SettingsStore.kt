package com.valsalia.core.logic

import com.valsalia.core.models.DeviceSettings
import java.time.Instant

/**
 * Keeping the device settings: applying what arrives, and keeping our own changes until they
 * have been sent.
 */
object SettingsStore {
    /**
     * Take [remote] as ours.
     *
     * @return whether it differs from what was held before.
     */
    fun merge(
        remote: DeviceSettings,
        into: SettingsStorage,
    ): Boolean {
        // Compared before overwriting; afterwards the two would always be equal.
        val changed = into.deviceSettings != remote
        into.deviceSettings = remote
        return changed
    }

    /**
     * Record one more change made here, so a pull arriving before it has been sent cannot undo
     * it. Returns the new change count.
     */
    fun noteLocalChange(store: SettingsStorage): Int {
        store.settingsChangedHere += 1
        return store.settingsChangedHere
    }

    /**
     * Every change up to and including [change] has been sent, as of [at]. Never backwards:
     * an answer to an older change cannot forget a newer one.
     */
    fun noteSent(change: Int, at: Instant, store: SettingsStorage) {
        // Equal or lower counts are ignored. If the answers for 3 then 2 arrive, the sent count
        // stays 3 and the send time is the one recorded with 3.
        if (change <= store.settingsSentChange) return
        store.settingsSentChange = change
        store.settingsSentAt = at
    }

    /** What [adopt] decided. */
    sealed interface PullVerdict {
        /** The pulled document was taken; [changed] tells whether it differed. */
        data class Adopted(val changed: Boolean) : PullVerdict
        /** Ours was kept; [unsent] tells whether there are changes here not yet sent. */
        data class KeptOurs(val unsent: Boolean) : PullVerdict
    }

    /**
     * Take a pulled document as ours — unless we have changed something here that has not been
     * sent, or our changes were sent after the pull was asked for at [askedAt]; then the pulled
     * copy may be older than ours and accepting it would revert the change.
     */
    fun adopt(
        remote: DeviceSettings,
        into: SettingsStorage,
        askedAt: Instant,
        now: Instant = Instant.now(),
    ): PullVerdict {
        // Three changes here with two sent is unsent; it clears once noteSent(3) lands.
        val unsent = into.settingsChangedHere > into.settingsSentChange
        // A send after the pull was asked for means the pull may predate it; a send time later
        // than now is ignored.
        val raced = into.settingsSentAt?.let { askedAt < it && it <= now } == true
        // Unsent false here means the pull was refused only for racing a send.
        if (unsent || raced) return PullVerdict.KeptOurs(unsent = unsent)
        return PullVerdict.Adopted(merge(remote, into))
    }

    /**
     * Forget the record of changes made here and sent, so the next pull is adopted.
     */
    fun forgetUnsent(store: SettingsStorage) {
        // With both counts zero nothing is unsent, and with no send time nothing races, so the
        // next pull is adopted.
        store.settingsChangedHere = 0
        store.settingsSentChange = 0
        store.settingsSentAt = null
    }

    /** The individual device settings. */
    enum class Setting { Mode, Countries, AutoConnect, LanBypass }
}
