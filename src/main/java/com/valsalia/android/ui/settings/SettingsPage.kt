/*
 * Enumerates the in-panel Settings pages with their display titles; settingsStop gives each of
 * these pages a depth in the hierarchy.
 */
package com.valsalia.android.ui.settings

/**
 * In-panel Settings pages.
 */
enum class SettingsPage(val title: String) {
    Hub("Settings"),
    AccountType("Account type"),
    /**
     * Reuses CodeAudience.Mine's screen title instead of holding its own text.
     */
    YourCode(CodeAudience.Mine.screenTitle),
    Devices("My devices"),
    SignInHistory("Recent sign-ins"),
    Family("Family"),
    FamilyMember(""),
    Traffic("Traffic"),
    Profile("Profile"),
    Feedback("Send feedback"),
    PrivacyNotice("Privacy"),
    PrivacyPolicy("Privacy Policy"),
    Terms("Terms of Use"),
}
