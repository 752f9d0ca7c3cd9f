package com.valsalia.android.ui.settings

/**
 * Pure mapping from navigation state to screen depth, so "which way does the
 * screen travel?" is decided from state alone.
 */

/**
 * Where [page] sits in the Settings hierarchy. When [devicesFromCode] is set,
 * My devices sits one step deeper, and Recent sign-ins one step below it.
 */
fun settingsStop(page: SettingsPage, devicesFromCode: Boolean): SettingsStop {
    // Reaching devices through the code page adds one level between Hub and My devices.
    val codeDepth = if (devicesFromCode) 2 else 1
    // The when is exhaustive, so every new page has to be given a depth here.
    val depth = when (page) {
        SettingsPage.Hub -> 0
        SettingsPage.AccountType, SettingsPage.YourCode,
        SettingsPage.Family, SettingsPage.Traffic, SettingsPage.Profile,
        SettingsPage.Feedback,
        SettingsPage.PrivacyNotice, SettingsPage.PrivacyPolicy, SettingsPage.Terms -> 1
        SettingsPage.Devices -> codeDepth
        // Recent sign-ins always sits one level below My devices, on either path.
        SettingsPage.SignInHistory -> codeDepth + 1
        SettingsPage.FamilyMember -> 2
    }
    return SettingsStop(page, depth)
}

/** How the Settings screen moves between [from] and [to]. */
fun settingsMove(from: SettingsStop, to: SettingsStop): com.valsalia.android.ui.motion.ScreenMove =
    com.valsalia.android.ui.motion.screenMove(from.depth, to.depth)

/** Where [page] sits on the track whose parent is [root]. */
internal fun addStop(page: AddPage, root: AddPage): AddStop {
    val rail = when (page) {
        AddPage.Question -> 0
        AddPage.Mine, AddPage.Family, AddPage.SomeoneElse -> 1
        AddPage.Devices, AddPage.FamilyMember -> 2
        AddPage.SignInHistory -> 3
    }
    // Pages on the Mine track sit one step shallower.
    val depth = if (root == AddPage.Mine) rail - 1 else rail
    // On the Mine track, Mine is at 0, Devices at 1 and SignInHistory at 2.
    return AddStop(page, root, depth)
}

/** How the Add-device screen moves between [from] and [to]. Pages reached
 *  along different tracks have no shared direction, so they don't move. */
internal fun addMove(from: AddStop, to: AddStop): com.valsalia.android.ui.motion.ScreenMove =
    if (from.root != to.root) com.valsalia.android.ui.motion.ScreenMove.None
    else com.valsalia.android.ui.motion.screenMove(from.depth, to.depth)
