/*
 * Holds an invite's name, role and optional mode, and turns the mode into a Shape that tells
 * whether joining needs a form or works by code alone.
 */
package com.valsalia.core.models

import kotlinx.serialization.Serializable

@Serializable
data class InviteInfo(
    val name: kotlin.String,
    val role: kotlin.String,
    val mode: kotlin.String? = null,
) {
    enum class Shape {
        CreatesAccount,
        JoinsExistingAccount,
        NeedsForm,
    }

    /**
     * A null or unrecognised mode falls to NeedsForm.
     */
    val shape: Shape
        get() = when (mode) {
            "account_code", "add_device" -> Shape.JoinsExistingAccount
            "member_code" -> Shape.CreatesAccount
            else -> Shape.NeedsForm
        }

    val joinsByCodeAlone: Boolean
        get() = shape != Shape.NeedsForm
}
