package com.valsalia.gocore

import com.valsalia.gocore.GoRuntimeFence.Runtime
import com.valsalia.gocore.GoRuntimeFence.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GoRuntimeFenceTest {
    @Test
    fun eachRuntimeBelongsInItsOwnProcess() {
        assertNull(GoRuntimeFence.verdict(Runtime.Tunnel, "com.valsalia.android:tunnel", null))
        assertNull(GoRuntimeFence.verdict(Runtime.Token, "com.valsalia.android", null))
        assertNull(GoRuntimeFence.verdict(Runtime.Tunnel, GoRuntimeFence.SPIKE_PACKAGE, null))
        assertTrue(GoRuntimeFence.verdict(Runtime.Tunnel, "com.valsalia.android", null) is Verdict.WrongPlace)
        assertTrue(GoRuntimeFence.verdict(Runtime.Token, "com.valsalia.android:tunnel", null) is Verdict.WrongPlace)
        assertTrue(GoRuntimeFence.verdict(Runtime.Token, null, null) is Verdict.WrongPlace)
        assertTrue(GoRuntimeFence.verdict(Runtime.Token, "app", null) is Verdict.WrongPlace)
    }

    @Test
    fun aSecondDistinctRuntimeIsRefusedWhateverTheName() {
        assertTrue(GoRuntimeFence.verdict(Runtime.Token, "com.valsalia.android", Runtime.Tunnel) is Verdict.SecondRuntime)
        assertNull(GoRuntimeFence.verdict(Runtime.Tunnel, "com.valsalia.android:tunnel", Runtime.Tunnel))
    }

    @Test
    fun theProcessNameIsArgvZeroWhenItIsText() {
        assertEquals("com.x.app", GoRuntimeFence.processNameFromCmdline("com.x.app\u0000--v\u0000".toByteArray()))
        assertNull(GoRuntimeFence.processNameFromCmdline(byteArrayOf(0)))
        assertNull(GoRuntimeFence.processNameFromCmdline(byteArrayOf(0x63, 0x2e, 0xff.toByte(), 0x61)))
    }

    @Test
    fun strictNamesRefuseAWrongPlace() {
        GoRuntimeFence.processNameForTest { "com.valsalia.android" }
        GoRuntimeFence.strictNamesForTest(true)
        try {
            val refused = runCatching { GoRuntimeFence.enter(Runtime.Tunnel) }
            assertTrue(refused.exceptionOrNull() is IllegalStateException)
        } finally {
            GoRuntimeFence.processNameForTest(null)
            GoRuntimeFence.strictNamesForTest(null)
        }
    }
}
