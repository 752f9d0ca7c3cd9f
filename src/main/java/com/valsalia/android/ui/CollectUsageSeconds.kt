/*
 * Suspends while storing every emitted usage map into the view model's usageSeconds.
 */
package com.valsalia.android.ui

import com.valsalia.android.servers.UsageLedgerFile

internal suspend fun collectUsageSeconds(
    file: UsageLedgerFile,
    viewModel: AppViewModel,
) {
    file.seconds.collect(UsageSecondsCollector(viewModel))
}
