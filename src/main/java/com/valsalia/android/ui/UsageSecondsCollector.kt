/*
 * Keeps the view model's usage map equal to the latest emission, replacing the whole map each
 * time.
 */
package com.valsalia.android.ui

import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector

internal class UsageSecondsCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Map<Long, Duration>> {
    override suspend fun emit(value: Map<Long, Duration>) {
        viewModel.usageSeconds = value
    }
}
