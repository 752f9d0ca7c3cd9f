package com.valsalia.core.logic

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Time limits around a raise.
 *
 * [raise] is derived from the steps before it rather than chosen on its
 * own: it is twice their sum.
 */
object RaiseLimit {
    /** Deadline for the settings screen to answer. */
    private val settingsAnswerDeadline = 5.seconds
    /** Timeout for the interface step. */
    val interfaceTimeout = 2.seconds

    /** Timeout for the Apigw lookup. */
    val apigwLookupTimeout = 2.seconds

    /** Twice the sum of the three steps. */
    val raise: Duration = (settingsAnswerDeadline + interfaceTimeout + apigwLookupTimeout) * 2
}
