package com.valsalia.android.ui.settings

/** Test tags for the code page's audience parts. */
internal object CodeAudienceTags {
    /**
     * Keyed by CodeAudience.key, so band(Family) gives "code-band-family".
     */
    fun band(audience: CodeAudience) = "code-band-${audience.key}"

    fun caption(audience: CodeAudience) = "code-caption-${audience.key}"

    /** The `number`th numbered step of [audience]'s panel. */
    fun step(
        audience: CodeAudience,
        number: Int,
    ) = "code-step-${audience.key}-$number"
}
