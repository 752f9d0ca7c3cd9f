package com.valsalia.android.ui.measure

/**
 * The plain sentences for the names-dead statement — the verdict when
 * the tunnel forwards addresses but not names.
 */
object NamesWords {
    /**
     * The banner shows these constants as they are, so editing them changes the on-screen text
     * directly.
     */
    const val TITLE = "The tunnel carries traffic, but names do not resolve through it"
    const val BODY = "Sites may not open on this node. Try another node."
}
