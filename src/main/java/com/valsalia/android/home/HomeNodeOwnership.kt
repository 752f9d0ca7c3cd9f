package com.valsalia.android.home

import com.valsalia.android.store.HomeNodeSnapshot

/**
 * What this phone may do with a home-node record, by what the record is and
 * whose it is.
 *
 * A node that did not come from central needs no account. A node that came
 * from central may only be connected when the account on this device is the
 * one the snapshot recorded for it. [Ours] is the only state that allows a
 * connect; every other state refuses, including [AccountNotKnown] and
 * [NoSuchNode].
 */
enum class HomeNodeOwnership(val allowsConnect: Boolean) {

    /** The node may be connected. */
    Ours(allowsConnect = true),

    /** No account is known on this device, so ownership cannot be shown. */
    AccountNotKnown(allowsConnect = false),

    /** Recorded for one account; another is known here. */
    AnotherAccount(allowsConnect = false),

    /** The id is not in the caller's snapshot. */
    NoSuchNode(allowsConnect = false),

    /** The store could not be read at all, so no node connects over it. */
    StoreUnreadable(allowsConnect = false);

    /** The text shown for this state; null for [Ours], which refuses nothing. */
    val refusal: String?
        get() = when (this) {
            // Every state but Ours has text, just as allowsConnect is true only for Ours.
            Ours -> null
            AccountNotKnown -> TEXT_ACCOUNT_NOT_KNOWN
            AnotherAccount -> TEXT_ANOTHER_ACCOUNT
            NoSuchNode -> TEXT_NO_SUCH_NODE
            StoreUnreadable -> TEXT_STORE_UNREADABLE
        }

    companion object {
        const val TEXT_ACCOUNT_NOT_KNOWN: String =
            "The account signed in on this phone is not known yet. Open ValsaLia and try again."

        const val TEXT_ANOTHER_ACCOUNT: String =
            "This home node came from another account. Refresh the list of home nodes."

        const val TEXT_NO_SUCH_NODE: String =
            "This home node is no longer on this device."

        const val TEXT_STORE_UNREADABLE: String =
            "This device's home nodes could not be read. Try again."

        /** Decides the ownership of [nodeID] in [read] for the device's [account], if known. */
        fun of(read: HomeNodeSnapshot, nodeID: String, account: Long?): HomeNodeOwnership {
            // When the snapshot holds more than one node with this id, the first one decides.
            val node = read.nodes.firstOrNull { it.id == nodeID }
                ?: return NoSuchNode
            // Checked before the account, so a node not from central is Ours even when no account
            // is known here.
            if (!node.isFromCentral) return Ours
            if (account == null) return AccountNotKnown
            // The account is non-null here, so only an equal recorded account gives Ours; a
            // different or absent one gives AnotherAccount.
            return if (read.accounts[node.id] == account) Ours else AnotherAccount
        }
    }
}
