package com.valsalia.android.ui.motion

import com.valsalia.android.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The main screens move by depth: deeper pushes, shallower pops, laterals and the gates cut. */
class ScreenMovesTest {
    @Test fun movesFollowTheDepthOfEachScreen() {
        assertEquals(ScreenMove.Push, mainScreenMove(Screen.Connection, Screen.Servers))
        assertEquals(ScreenMove.Pop, mainScreenMove(Screen.Settings, Screen.Connection))
        assertEquals(ScreenMove.None, mainScreenMove(Screen.Servers, Screen.HomeNodes))
        assertEquals(ScreenMove.None, mainScreenMove(Screen.SignIn, Screen.Connection))
    }

    @Test fun animatorsOffMakeEveryMoveACut() {
        assertTrue(screenMoveIsInstant(ScreenMove.Push, scale = 0f))
        assertFalse(screenMoveIsInstant(ScreenMove.Push, scale = 0.5f))
        assertEquals(SCREEN_MOVE_MILLIS, screenMoveMillis(2f))
    }
}
