package com.valsalia.android.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shows [content] in a plain ComponentActivity (for a createEmptyComposeRule test), declared to Robolectric
 * here as the app's manifest declares none.
 */
fun showInActivity(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
}

/** Waits, in real time, for work that runs off the main thread and lands on it; the rule's own clock is virtual. */
fun ComposeTestRule.waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "not within 10 s" }
        Thread.sleep(10)
    }
}

/** The node tagged [tag], once it is drawn. */
fun ComposeTestRule.shown(tag: String): SemanticsNodeInteraction {
    waitFor { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithTag(tag)
}
