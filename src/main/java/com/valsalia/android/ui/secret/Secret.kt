package com.valsalia.android.ui.secret

/**
 * A value that is redacted in `toString()` but can be unwrapped on demand with [reveal].
 */
class Secret(private val value: String) {
    /** Unwrap the secret. */
    fun reveal(): String = value

    /**
     * Fixed text, so logging or string templates never print the wrapped value.
     */
    override fun toString(): String = "Secret(redacted)"

    override fun equals(other: Any?): Boolean =
        other is Secret && other.value == this.value

    override fun hashCode(): Int = value.hashCode()
}
