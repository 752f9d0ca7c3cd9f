package com.valsalia.android.ui.speedtest

/** The cap read on open. */
internal suspend inline fun SpeedTestModel.openedCap(): Long? = cap()
