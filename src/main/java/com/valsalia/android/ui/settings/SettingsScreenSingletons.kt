/*
 * Holds the settings screen's button labels, dialog titles and messages as composable lambdas in
 * one object, so each is created once and every caller passes the same instance. Labels take a
 * RowScope receiver to fit row-shaped content slots, while titles and messages take none.
 */
package com.valsalia.android.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valsalia.android.ui.brand.BackLabel

// Shared composable lambdas for the settings rows + dialogs.
internal object SettingsScreenSingletons {
    val editLabel: @Composable RowScope.() -> Unit = { Text("Edit") }
    /**
     * Draws nothing, for slots that must be filled but show no content.
     */
    val emptyContent: @Composable () -> Unit = {}
    val backLabel: @Composable RowScope.() -> Unit = { BackLabel() }
    val retryLabel: @Composable RowScope.() -> Unit = { Text("Retry") }
    val logOutTitle: @Composable () -> Unit = { Text("Log out of ValsaLia?") }
    val logOutMessage: @Composable () -> Unit = {
        Text("The VPN disconnects and this phone is signed out. You can sign in again with your code, or with your email and password if you have set them.")
    }
    /**
     * The error colour is read from the theme when composed, so it follows the active colour
     * scheme.
     */
    val logOutLabel: @Composable RowScope.() -> Unit = {
        Text("Log out", color = MaterialTheme.colorScheme.error)
    }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val deleteAccountTitle: @Composable () -> Unit = { Text("Delete your account?") }
    /**
     * Uses the same error colour as the log out label, marking this action as destructive.
     */
    val deleteAccountLabel: @Composable RowScope.() -> Unit = {
        Text("Delete account", color = MaterialTheme.colorScheme.error)
    }
    val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
