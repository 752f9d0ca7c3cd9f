package com.valsalia.android.ui

import com.valsalia.core.models.LoginResponse

/** Runs the login with the given value and the handset. */
internal suspend fun enrollmentLogin(
    login: suspend (String, String) -> LoginResponse,
    handset: String,
    key: String,
): LoginResponse = login(key, handset)
