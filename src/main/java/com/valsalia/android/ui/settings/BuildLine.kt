package com.valsalia.android.ui.settings

import com.valsalia.android.BuildConfig

/** This build in one line: version, version code, commit and build type. */
val buildLine: String =
    "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}), ${BuildConfig.BUILD_COMMIT}, ${BuildConfig.BUILD_TYPE}"
