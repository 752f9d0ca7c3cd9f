package com.valsalia.android.update

/** Why an automatic update is held back, or [Go]; [word] reads it out. */
enum class AutoUpdateVerdict(val word: String) {
    /**
     * Declared in the same order as the checks in AutoUpdateRule.decide; Go comes only when every
     * check passes.
     */
    OldAndroid("Android older than 12"),
    NoDisclosure("the disclosure is not accepted"),
    OnScreen("the app is on screen"),
    NoPermission("installing apps is not allowed for this app"),
    NoUnmeteredNetwork("no unmetered network outside the VPN"),
    Busy("an update is already on its way"),
    VpnWouldStayOff("the VPN is up and would not come back by itself"),
    OtherVpnUp("another app's VPN is up and the update would hand it to ValsaLia"),
    Go("go"),
}
