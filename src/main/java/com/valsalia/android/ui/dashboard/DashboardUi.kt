package com.valsalia.android.ui.dashboard

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

import com.valsalia.android.central.CentralAccess
import com.valsalia.android.ui.AppViewModel
import com.valsalia.android.ui.ConnectStep
import com.valsalia.android.ui.components.FlagImages

import kotlinx.coroutines.CoroutineScope

/**
 * The dashboard's seam: each build supplies its own screens, words and model through it.
 */
public interface DashboardUi {
    /** The whole screen. */
    @Composable
    public fun Root(
        viewModel: AppViewModel,
        onStep: (ConnectStep) -> Unit,
    )

    /** The settings tab's appearance control. */
    @Composable
    public fun AppearanceSection(viewModel: AppViewModel)

    /** The plan preview section. */
    @Composable
    public fun PreviewSection(viewModel: AppViewModel)

    /** The settings tab's sharing section. */
    @Composable
    public fun SharingSection(viewModel: AppViewModel)

    /** Flag pictures; null where this build has none. */
    public fun flagPictures(context: Context): FlagImages? = null

    /** The picker's search row. */
    @Composable
    public fun NodeSearch(
        query: String,
        onQueryChange: (String) -> Unit,
    )

    /**
     * This may be null, unlike noMatchText, so callers must handle a build that supplies no picker
     * title.
     */
    public fun pickerTitle(): String?

    public fun noMatchText(query: String): String

    /** Fleet row words by node id; null where this build shows none. */
    public fun fleetRows(viewModel: AppViewModel): Map<Long, FleetRowWord>? = null

    /** The node list's header. */
    public fun LazyListScope.listHeader(kind: NodeList, count: Int)

    /** The text shown when a list is empty. */
    public fun listEmptyText(viewModel: AppViewModel): String?

    /**
     * Builds the screen's own model.
     *
     * [plan] is the effective account plan.
     */
    public fun model(
        context: Context,
        scope: CoroutineScope,
        central: CentralAccess,
        plan: () -> String,
        routing: RoutingHost,
    ): DashboardHost
}
