package com.valsalia.core.logic

import com.valsalia.core.config.ControlPlaneExclusions

/**
 * Decides whether the door's address is kept out of the tunnel by the per-host
 * exclusions from [ControlPlaneExclusions].
 */
object ControlPlaneHandover {

    /** Which kind of session the phone holds with the door. */
    enum class Session { None, Fleet, Home }

    /** Only the Home session is reported as live. */
    fun tellsTheLiveSession(session: Session): Boolean = session == Session.Home

    /** Is the door's address certain to stay outside the tunnel?
     *
     * Only a Fleet session under full-tunnel routing, dialled directly, with a known
     * door host and a known installed route list is checked; everything else counts
     * as safe.
     *
     * [doorHost] is the host the client dialled. When its host route is a /32, it
     * must be among the sanitized routes in [inForce], the routes that are installed.
     */
    fun silenceIsTheDoors(
        doorHost: String?,
        dialledDirectly: Boolean,
        session: Session,
        everythingEntersTheTunnel: Boolean,
        inForce: List<String>?,
    ): Boolean {
        if (session != Session.Fleet) return true
        if (!everythingEntersTheTunnel || !dialledDirectly) return true
        // A missing route list, door host or host route leaves nothing to check, so the answer is
        // true.
        val list = inForce ?: return true
        val door = doorHost ?: return true
        val carried = ControlPlaneExclusions.hostRoute(door) ?: return true
        // A host route that does not end in /32 is not checked and counts as safe.
        if (!carried.endsWith("/32")) return true
        // Membership is tested against the sanitized list, not the raw one.
        val kept = ControlPlaneExclusions.sanitized(list)
        return carried in kept
    }
}
