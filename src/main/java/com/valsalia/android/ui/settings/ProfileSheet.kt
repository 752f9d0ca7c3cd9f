package com.valsalia.android.ui.settings

/** One sheet for every profile action. */
enum class ProfileSheet { Name, Email, Password, Claim }
