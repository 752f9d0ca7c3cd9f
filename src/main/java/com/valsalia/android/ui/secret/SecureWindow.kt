package com.valsalia.android.ui.secret

import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap

/**
 * Reference-counted FLAG_SECURE holds, keyed on the live [Window] object.
 *
 * The flag is cleared only when the last hold on a window is released, and only if the window
 * didn't already have the flag when the first hold was acquired.
 */
object SecureWindow {
    private class Hold(var count: Int, val hadFlag: Boolean)

    // Keyed on the Window object itself (not hashCode) so two live windows can never collide on
    // a hash code and return the wrong entry/hadFlag. WeakHashMap, rather than a plain HashMap,
    // keeps this process-lifetime object from holding a strong reference to a Window whose
    // release() never ran: once the Window is unreachable elsewhere, its entry goes away with it.
    private val holds = WeakHashMap<Window, Hold>()

    fun acquire(window: Window) {
        val hold = holds[window]
        if (hold == null) {
            // Read before the first hold adds the flag, so release knows whether clearing it would
            // undo a setting made elsewhere.
            val hadFlag = (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
            holds[window] = Hold(count = 1, hadFlag = hadFlag)
        } else {
            hold.count += 1
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun release(window: Window) {
        // A release with no live hold, including an extra release, does nothing.
        val hold = holds[window] ?: return
        hold.count -= 1
        if (hold.count <= 0) {
            holds.remove(window)
            // With two acquires and two releases, the flag is cleared only on the second release.
            if (!hold.hadFlag) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
