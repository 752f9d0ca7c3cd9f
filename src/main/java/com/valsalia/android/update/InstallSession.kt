package com.valsalia.android.update

/**
 * What the package manager says about a session we believe is live.
 */
enum class InstallSession { Pending, Alive, Gone }
