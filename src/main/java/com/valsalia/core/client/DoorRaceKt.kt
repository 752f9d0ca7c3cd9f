/*
 * Formats race durations for the row text shown to readers.
 */
@file:JvmName("DoorRaceKt")

package com.valsalia.core.client

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Rounds half-even to one decimal place, so 2.25 gives "2.2 s".
 */
internal fun time(seconds: Double): String =
    BigDecimal(seconds).setScale(1, RoundingMode.HALF_EVEN).toPlainString() + " s"
