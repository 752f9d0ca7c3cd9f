package com.valsalia.android.ui.sites

import com.valsalia.android.ui.annasAccess
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertContentDescriptionContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.valsalia.android.ui.showInActivity
import com.valsalia.stubs.central.CentralStandIn
import java.io.File
import java.time.Instant
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The sites check's pass without the VPN, against the Central stand-in's targets, on the Resources page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SitesOpenModelTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val central = CentralStandIn.start()
    private val scope = MainScope()

    @After
    fun stop() {
        scope.cancel()
        central.stop()
    }

    @Test
    fun aRefreshMeasuresTheTargetsAndShowsThem() {
        val access = annasAccess(central)
        val file = File(RuntimeEnvironment.getApplication().filesDir, CheckTargetsFile.NAME)
        val model = SitesOpenModel(access, scope, OkHttpResourceFetch(), CheckTargetsFile(file))
        showInActivity {
            ResourcesPage(model.sweep, model.isSweeping, Instant.now(), onRefresh = { model.refresh(1L) }, onBack = {})
        }
        rule.onNodeWithTag(SitesTags.EMPTY).assertExists()
        rule.onNodeWithTag(SitesTags.REFRESH).performClick()
        val end = System.currentTimeMillis() + 10_000
        while (model.lastFinished == null) {
            check(System.currentTimeMillis() < end) { "no pass finished within 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The stand-in names one target for every country; the RU one is not due here.
        val rows = model.lastFinished!!.rows
        assertEquals(listOf(1L to true), rows.map { it.target.targetID to it.result?.ok })
        rule.onNodeWithTag(SitesTags.row(1)).assertContentDescriptionContains("Central. without VPN", substring = true)
        assertEquals(listOf(1L), CheckTargetsFile(file).read(1L)!!.targets.map { it.targetID })
    }
}
