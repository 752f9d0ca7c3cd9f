package com.valsalia.android.surfaces

import androidx.lifecycle.ViewModel
import com.valsalia.android.ui.AppViewModel

/**
 * The one process-global veto: the word of the [AppViewModel] that [follow] was last given,
 * published into a field that surfaces can read at any time through [now].
 */
object AppVeto {
    /**
     * What this process knows of the account, in order of precedence.
     */
    enum class Word {
        /** Nothing of the account says no. */
        None,

        /** Connecting is blocked. */
        KnownRevoke,

        /** A sign-out or a command is still in progress. */
        Busy,
    }

    /**
     * The source, if one has been [follow]ed. `@Volatile`: the reader must see the value a
     * writer just published.
     */
    @Volatile private var source: (() -> Word)? = null

    /**
     * Fly the veto for the lifetime of [vm].
     */
    fun follow(vm: AppViewModel) = follow(vm) { word(vm.connectBlocked, vm.signingOut, vm.commandPending) }

    /**
     * Bind [word] to [owner]'s lifetime. `addCloseable` runs its [AutoCloseable] when the owner
     * clears, so the binding is torn down without a caller remembering to.
     *
     * Clears only a source it set, so an owner cleared late cannot knock a newer source out of
     * the field.
     */
    internal fun follow(
        owner: ViewModel,
        word: () -> Word,
    ) {
        // Replaces any earlier source outright. The earlier owner's closeable then finds a
        // different lambda and leaves this one alone.
        source = word
        owner.addCloseable {
            if (source === word) source = null
        }
    }

    /** What this process knows of the account, from the view model's flags. */
    fun word(
        connectBlocked: Boolean,
        signingOut: Boolean,
        commandPending: Boolean,
    ): Word = when {
        // Order matters: a blocked connect outranks busy, so being blocked while signing out reads
        // KnownRevoke, not Busy.
        connectBlocked -> Word.KnownRevoke
        // Either flag alone is enough. Only all three false falls through to None.
        signingOut || commandPending -> Word.Busy
        else -> Word.None
    }

    /** The word right now; [Word.None] when nothing is followed. */
    fun now(): Word = source?.invoke() ?: Word.None
}
