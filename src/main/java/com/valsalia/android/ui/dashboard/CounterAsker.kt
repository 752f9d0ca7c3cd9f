/*
 * A closeable source of tunnel counters, asked by suspending.
 */
package com.valsalia.android.ui.dashboard

import com.valsalia.android.tunnel.CountersAnswer

interface CounterAsker : AutoCloseable {
    suspend fun counters(): CountersAnswer
}
