package com.valsalia.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valsalia.android.ui.consent.ConsentScreen
import com.valsalia.android.ui.dashboard.BetaDashboardUi
import com.valsalia.android.ui.home.BetaHomeNodesUi
import com.valsalia.android.ui.motion.ScreenMoves
import com.valsalia.android.ui.motion.mainScreenMove
import com.valsalia.android.ui.settings.SettingsScreen

@Composable
fun MainRoutes(
    viewModel: AppViewModel,
    onStep: (ConnectStep) -> Unit,
) {
    // Consent and SignIn render directly with no transition; every other screen goes through
    // ScreenMoves, which switches screens using mainScreenMove.
    when (viewModel.screen) {
        Screen.Consent -> ConsentScreen(onAccept = viewModel::onConsentAccepted, readOnly = false)
        Screen.SignIn -> SignInScreen(viewModel)
        else -> ScreenMoves(
            target = viewModel.screen,
            move = ::mainScreenMove,
            modifier = Modifier.fillMaxSize(),
        ) { shown ->
            MainStack(shown = shown, viewModel = viewModel, onStep = onStep)
        }
    }
}

@Composable
fun MainStack(
    shown: Screen,
    viewModel: AppViewModel,
    onStep: (ConnectStep) -> Unit,
) {
    // Route on shown, the screen ScreenMoves hands in, rather than reading viewModel.screen again.
    when (shown) {
        Screen.Connection -> MainScreenRoute(viewModel, onStep)
        Screen.Servers -> ServersScreen(viewModel, onStep)
        Screen.Settings -> SettingsScreen(viewModel)
        Screen.HomeNodes -> HomeNodesRoute(viewModel, onStep)
        // MainRoutes handles these before ScreenMoves, so nothing draws here; the branch keeps the
        // when exhaustive over Screen.
        Screen.Consent, Screen.SignIn -> {}
    }
}

@Composable
fun MainScreenRoute(
    viewModel: AppViewModel,
    onStep: (ConnectStep) -> Unit,
) {
    BetaDashboardUi.Root(viewModel = viewModel, onStep = onStep)
}

@Composable
fun HomeNodesRoute(
    viewModel: AppViewModel,
    onStep: (ConnectStep) -> Unit,
) {
    BetaHomeNodesUi.Screen(viewModel = viewModel, onStep = onStep)
}
