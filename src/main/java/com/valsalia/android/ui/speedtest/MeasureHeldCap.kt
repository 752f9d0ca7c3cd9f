package com.valsalia.android.ui.speedtest

/** The cap held for a measurement. */
internal suspend inline fun SpeedTestModel.measureHeldCap(): Long? = cap()
