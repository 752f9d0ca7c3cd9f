/*
 * Applies progress only when its epoch is current and a stage exists.
 */
package com.valsalia.android.ui.speedtest

import com.valsalia.core.engines.SpeedTestProgress

internal suspend inline fun SpeedTestModel.applyIfCurrent(mine: Int, p: SpeedTestProgress) {
    if (mine == epoch && stage != null) apply(p)
}
