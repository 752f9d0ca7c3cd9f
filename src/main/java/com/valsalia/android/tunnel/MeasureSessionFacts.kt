/*
 * Holds the engine, road and any refusal recorded for a measured session.
 */
package com.valsalia.android.tunnel

data class MeasureSessionFacts(
    val engine: String,
    val road: String?,
    val refusal: MeasureRefusal?,
)
