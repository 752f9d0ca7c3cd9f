package com.valsalia.android.ui.settings

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralUnreachable
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.ui.secret.Secret
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.client.isWireFailure
import com.valsalia.core.models.MintedInvite
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The text sent along with an invite code from the share-code sheet. */
fun shareMessage(code: String): String =
    "Your ValsaLia invite code: $code. Open the ValsaLia app and enter it under “Have a code” — it gives you an account of your own."

/**
 * Invite teammates: shows the holder's invite code and offers it through the
 * system share sheet as text.
 *
 * One minted code is kept and re-shown while it is still live; a new one is
 * minted only once the kept one has run out.
 *
 * The code is held behind a [Secret], revealed only to hand it to the share
 * sheet.
 */
internal class ShareModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    private val store: DeviceStore,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Where to write the invite's square, so it can travel through
     *  the share sheet. Null means no square is written; the code is
     *  still shared as text. */
    private val cacheDir: File? = null,
    /** The dispatcher the square is written on. */
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {

    /** Whether the share sheet is open. */
    var open by mutableStateOf(false); private set
    /**
     * True while a mint is in flight.
     */
    var minting by mutableStateOf(false); private set
    /**
     * The shown invite code, or null while none is live.
     */
    var code by mutableStateOf<Secret?>(null); private set
    /** The shown code's expiry; null while no code is shown. */
    private var expiresAt: String? = null

    /** Central refused to mint an invite (403). */
    var unavailable by mutableStateOf(false); private set

    /** What went wrong, in words for the holder; null when nothing did. */
    var errorMessage by mutableStateOf<String?>(null); private set

    private var mintJob: Job? = null
    private var expiryJob: Job? = null

    /** Bumped by [forget], so a mint begun before it is ignored. */
    private var epoch = 0

    /** Bumped on each open and clear, so work begun in an earlier session is ignored. */
    private var session = 0

    /**
     * Starts a new session and shows the kept invite, or mints one.
     */
    fun onOpened() {
        // A repeated open would bump the session and orphan the running mint and watch.
        if (open) return
        open = true
        session++
        unavailable = false; errorMessage = null
        showCachedOrMint()
    }

    /**
     * Ends the session: cancels any mint or expiry watch and drops the shown
     * code. The invite kept in the store stays, so reopening shows it again.
     */
    fun onClosed() {
        if (!open) return
        open = false
        clear()
    }

    /**
     * Tries again after a failure; ignored while the sheet is closed or a mint
     * is still running.
     */
    fun onTryAgain() {
        if (!open || minting) return
        showCachedOrMint()
    }

    private fun showCachedOrMint() {
        val live = cachedLiveLink()
        if (live != null) {
            unavailable = false; errorMessage = null
            show(live)
            Log.i(TAG, "share: the cached invite shown")
            return
        }
        mint()
    }

    /**
     * Hands the code to [send] as text, together with the invite's square
     * written to [cacheDir] if there is one. A square that could not be
     * written is passed as null.
     */
    fun onShare(send: (inviteCode: String, square: File?) -> Unit) {
        val toShare = code ?: return
        val dir = cacheDir
        // Captured before the suspension so the check after writing the square can tell whether
        // the session moved on.
        val asked = session
        scope.launch {
            val square = dir?.let {
                withContext(io) {
                    try {
                        // The code is revealed only here and at send, on the io dispatcher. A
                        // failed write still lets the text go out.
                        InviteSquare.write(it, toShare.reveal())
                    } catch (e: Exception) {
                        Log.w(TAG, "share: the invite's square could not be written " +
                            "(${e::class.java.simpleName})")
                        null
                    }
                }
            }
            // Only share if the sheet is still open in the session that asked.
            if (asked == session && open) send(toShare.reveal(), square)
        }
    }

    /**
     * Forgets everything for an account change: closes the sheet, drops the
     * shown code, ignores any mint still running and deletes the square.
     */
    fun forget() {
        // clear() also bumps session. The epoch is checked separately by mint, so a result from
        // before the account change is never kept or shown.
        epoch++
        open = false
        clear()
        // The square belongs to the forgotten invite; drop it too.
        cacheDir?.let { InviteSquare.delete(it) }
    }

    private fun clear() {
        // Any onShare, expiry watch or mint that captured the old session number will see the
        // mismatch and do nothing.
        session++
        mintJob?.cancel(); mintJob = null
        expiryJob?.cancel(); expiryJob = null
        minting = false
        code = null; expiresAt = null; unavailable = false; errorMessage = null
    }

    /** Null when there is no cached link, or it is already expired — so the
     *  share mints a fresh one instead of handing out a dead code. */
    private fun cachedLiveLink(): MintedInvite? {
        val link = store.shareLink ?: return null
        if (isLive(link.expiresAt, clock())) return link
        forgetCached()
        Log.i(TAG, "share: the cached invite had run out; forgotten")
        return null
    }

    private fun forgetCached() {
        try {
            store.shareLink = null
        } catch (e: Exception) {
            Log.w(TAG, "share: the cached invite could not be forgotten " +
                "(${e::class.java.simpleName})")
        }
    }

    private fun show(link: MintedInvite) {
        code = Secret(link.code)
        expiresAt = link.expiresAt
        watchExpiry()
    }

    /** Clears the shown code when it runs out and shows or mints another,
     *  without the holder having to act. */
    private fun watchExpiry() {
        expiryJob?.cancel()
        // A missing or unparseable expiry starts no watch, matching isLive, which counts such a
        // code as live.
        val at = expiresAt?.let(ServerDate::parse)?.toEpochMilli() ?: return
        val asked = session
        expiryJob = scope.launch {
            // Capped so a far-future expiry (or a bad clock) never overflows the delay.
            delay((at - clock()).coerceIn(0, MAX_WAIT_MS))
            if (asked != session || !open) return@launch
            // The delay may have been capped, or the clock may have moved, so liveness is checked
            // again rather than assumed.
            if (!isLive(expiresAt, clock())) {
                // Forgotten before showCachedOrMint so the store cannot hand the same dead code
                // back.
                code = null; expiresAt = null
                forgetCached()  // it can never be revived, so don't keep it
                Log.i(TAG, "share: the shown invite ran out; minting another")
                showCachedOrMint()
            }
        }
    }

    private fun mint() {
        // At most one mint runs at a time. onTryAgain also refuses while one is running.
        if (minting) return
        minting = true; unavailable = false; errorMessage = null
        val asked = session
        val account = epoch
        mintJob = scope.launch {
            try {
                val invite = central.call { it.shareLink() }
                // The call suspends, so the sheet may have closed, the account changed or the
                // holder signed out meanwhile. A result that arrives late is dropped and not kept.
                if (asked != session || account != epoch || !store.isSignedIn) return@launch
                if (!isLive(invite.expiresAt, clock())) {
                    // A code that is already gone is not a code to show, and it
                    // is not kept. It is not retried either, so a bad clock
                    // cannot make this hammer Central.
                    errorMessage = TEXT_FAILED
                    Log.w(TAG, "share: Central handed back an invite that had already run out")
                    return@launch
                }
                // A failure to keep the invite does not stop it being shown. It only means the
                // next open mints again.
                try {
                    store.shareLink = invite
                } catch (e: Exception) {
                    Log.w(TAG, "share: the invite could not be kept " +
                        "(${e::class.java.simpleName})")
                }
                show(invite)
                Log.i(TAG, "share: an invite minted")
            } catch (t: CancellationException) {
                // Rethrown so that a mint cancelled by clear() ends quietly instead of being
                // reported to the holder as a failure.
                throw t
            } catch (t: Exception) {
                if (asked == session && account == epoch) {
                    // 403 means inviting is unavailable; a wire failure or an
                    // unreachable Central gets the connection line; anything
                    // else the account's own message.
                    when {
                        t is CentralClientError.Server && t.statusCode == 403 -> unavailable = true
                        (t is CentralClientError && t.isWireFailure) || t is CentralUnreachable ->
                            errorMessage = TEXT_WIRE
                        else -> errorMessage = accountMessage(t, TEXT_FAILED)
                    }
                    Log.w(TAG, "share: the invite could not be minted (${t::class.java.simpleName})")
                }
            } finally {
                // Only the mint that still owns the session resets the flag. clear() has already
                // reset it, and a newer mint may have set it again since.
                if (asked == session && account == epoch) minting = false
            }
        }
    }

    companion object {
        const val TEXT_WIRE = "Couldn't load your invite link. Check your connection."
        const val TEXT_FAILED = "Couldn't load your invite link."
        const val TEXT_UNAVAILABLE = "Inviting isn't available on this account right now."
        private const val TAG = "ValsaLiaUI"
        /**
         * Forty days past a year: 400 × 24 × 60 × 60,000 = 34,560,000,000 ms.
         */
        private const val MAX_WAIT_MS = 400L * 24 * 60 * 60_000

        /**
         * A cached invite is reused only while it still lasts — so the share
         * does not hand out a code past its expiry. A missing or unreadable
         * expiry counts as live.
         */
        fun isLive(expiresAt: String?, now: Long): Boolean {
            val at = expiresAt?.let(ServerDate::parse) ?: return true
            // Strictly later than now. An expiry equal to now already counts as run out.
            return at.toEpochMilli() > now
        }
    }
}
