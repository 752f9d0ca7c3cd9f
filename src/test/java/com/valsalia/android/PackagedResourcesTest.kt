package com.valsalia.android

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The resources and assets the build packs with aapt, read back through the package Robolectric loads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackagedResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun resourcesKeepTheKeptIdsAndResolve() {
        // The ids of the R class kept in the tree (src/main/java/com/valsalia/android/R.java).
        assertEquals(0x7f0c001e, R.string.app_name)
        assertEquals(0x7f0a0029, R.layout.session_widget)
        assertEquals("ValsaLia", context.getString(R.string.app_name))
        assertEquals("Couldn't refresh: gone", context.getString(R.string.home_nodes_refresh_problem, "gone"))
    }

    @Test
    fun theLegalDocumentsAndFlagsShipAsAssets() {
        for (name in listOf("privacy-notice.md", "terms.md", "privacy-policy.md")) {
            assertTrue(name, context.assets.open(name).bufferedReader().use { it.readText() }.startsWith("# "))
        }
        assertTrue(context.assets.list("flags")!!.contains("de.png"))
    }
}
