package com.valsalia.android.ui.egress

/** Shared words on the egress surfaces. */
internal object EgressWords {
    /**
     * One constant, so every egress surface shows identical wording.
     */
    const val CHECKS_AGAIN = "Checks the address again"
}
