/*
 * Turns an API error code into a sentence to show the user. A private table keyed by code and then
 * by language supplies the text. `friendly` tries that table first, then a trimmed server message,
 * then the `generic` sentence. `current` supplies the default language, and since `En` is the only
 * language, every lookup currently goes through English.
 */
package com.valsalia.core.client

public object APIErrorMessage {

    /**
     * Every inner map has only an `En` entry. A language added here without table entries gets no
     * localized text, so lookups for it fall through to the server message or the generic
     * sentence.
     */
    public enum class Language { En }

    /**
     * Codes missing from this table never get localized text, so `friendly` returns the server
     * message or the generic sentence for them. A repeated `put` for the same code would silently
     * replace the earlier entry.
     */
    private val table: Map<APIErrorCode, Map<Language, String>> =
        buildMap {
            put(
                APIErrorCode.InvalidCredentials,
                mapOf(Language.En to "Wrong email or password."),
            )
            put(
                APIErrorCode.InvalidOrExpiredCode,
                mapOf(Language.En to "This invite code is invalid or has expired."),
            )
            put(
                APIErrorCode.RateLimited,
                mapOf(Language.En to "Too many attempts. Please wait a moment and try again."),
            )
            put(
                APIErrorCode.BadRequest,
                mapOf(Language.En to "The request couldn't be processed. Please check your input."),
            )
            put(
                APIErrorCode.Forbidden,
                mapOf(Language.En to "You don't have permission to do that."),
            )
            put(
                APIErrorCode.NotFound,
                mapOf(Language.En to "Not found."),
            )
            put(
                APIErrorCode.Conflict,
                mapOf(Language.En to "That conflicts with the current state. Please refresh and retry."),
            )
            put(
                APIErrorCode.Unauthorized,
                mapOf(Language.En to "Your session has expired. Please sign in again."),
            )
            put(
                APIErrorCode.AccessExpired,
                mapOf(Language.En to "Your access has ended. Ask for it to be extended."),
            )
            put(
                APIErrorCode.StaffAccount,
                mapOf(Language.En to "This is an administrator account. It works only in the web panel at panel.service.example and can't connect devices. To connect this device, sign in with a regular account."),
            )
            put(
                APIErrorCode.DeviceLimitReached,
                mapOf(Language.En to "Every device seat in this household is taken. Switch a device off, or ask for the limit to be raised."),
            )
            put(
                APIErrorCode.TooManyCodes,
                mapOf(Language.En to "You already hold as many share links as you can. Use one of them, or wait for one to expire."),
            )
            put(
                APIErrorCode.Internal,
                mapOf(Language.En to "The server hit an error. Please try again later."),
            )
            put(
                APIErrorCode.WrongPassword,
                mapOf(Language.En to "Current password is incorrect."),
            )
            put(
                APIErrorCode.EmailMismatch,
                mapOf(Language.En to "This invitation was sent to a different email address. Use the address it was sent to."),
            )
            put(
                APIErrorCode.AccountSuspended,
                mapOf(Language.En to "This account is paused. Ask whoever manages it to resume it."),
            )
            put(
                APIErrorCode.PasswordTooShort,
                mapOf(Language.En to "The password must be at least 8 characters."),
            )
            put(
                APIErrorCode.InvalidEmail,
                mapOf(Language.En to "That doesn't look like an email address."),
            )
            put(
                APIErrorCode.EmailTaken,
                mapOf(Language.En to "That email is already in use."),
            )
            put(
                APIErrorCode.EmailUnchanged,
                mapOf(Language.En to "That is already your email."),
            )
            put(
                APIErrorCode.EmailSendFailed,
                mapOf(Language.En to "Couldn't send the confirmation link. Check the address."),
            )
            put(
                APIErrorCode.NameRequired,
                mapOf(Language.En to "Enter a name."),
            )
        }

    /**
     * This is the last fallback when neither the table nor the server gives usable text. The `En`
     * entry must stay, because `friendly` calls `getValue` on it, and that throws if the key is
     * missing.
     */
    public val generic: Map<Language, String> = mapOf(
        Language.En to "Something went wrong. Please try again.",
    )

    /**
     * This always returns `En`. It is evaluated on each call as the default language for
     * `friendly`.
     */
    public fun current(): Language = Language.En

    /**
     * The precedence is table, then server message, then generic. For example, `NotFound` with any
     * server message returns "Not found.", while a null code with " Quota hit " returns "Quota
     * hit".
     */
    public fun friendly(
        code: APIErrorCode?,
        serverMessage: String? = null,
        language: Language = current(),
    ): String {
        // A null code, an unknown code, or a missing language entry all leave this null.
        val localized = code?.let { table[it]?.get(language) }
        if (localized != null) return localized
        // Trimming makes a message of only whitespace count as empty, so it is skipped.
        val fromServer = serverMessage?.trim()
        if (!fromServer.isNullOrEmpty()) return fromServer
        // When the requested language has no generic sentence, the English one is returned.
        return generic[language] ?: generic.getValue(Language.En)
    }
}
