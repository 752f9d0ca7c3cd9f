package com.valsalia.core.client

/**
 * The known values of the `error.code` string in an [APIErrorEnvelope].
 */
public enum class APIErrorCode(public val rawValue: String) {
    /**
     * rawValue must match the wire string exactly. Entry names can change freely, but editing a
     * rawValue changes which codes parse.
     */
    InvalidCredentials("INVALID_CREDENTIALS"),
    InvalidOrExpiredCode("INVALID_OR_EXPIRED_CODE"),
    RateLimited("RATE_LIMITED"),
    BadRequest("BAD_REQUEST"),
    Forbidden("FORBIDDEN"),
    NotFound("NOT_FOUND"),
    Conflict("CONFLICT"),
    Unauthorized("UNAUTHORIZED"),
    Internal("INTERNAL"),
    AccessExpired("ACCESS_EXPIRED"),
    StaffAccount("STAFF_ACCOUNT"),
    DeviceLimitReached("DEVICE_LIMIT_REACHED"),
    TooManyCodes("TOO_MANY_CODES"),
    EmailMismatch("EMAIL_MISMATCH"),
    AccountSuspended("ACCOUNT_SUSPENDED"),
    WrongPassword("WRONG_PASSWORD"),
    PasswordTooShort("PASSWORD_TOO_SHORT"),
    InvalidEmail("INVALID_EMAIL"),
    EmailTaken("EMAIL_TAKEN"),
    EmailUnchanged("EMAIL_UNCHANGED"),
    EmailSendFailed("EMAIL_SEND_FAILED"),
    NameRequired("NAME_REQUIRED");

    /**
     * Lookup is an exact, case-sensitive scan of entries, so "rate_limited" yields null, not
     * RateLimited.
     */
    public companion object {
        /**
         * Parses the raw `error.code` string from the wire. Returns `null` for an unknown
         * string.
         */
        public fun fromRawValue(rawValue: String): APIErrorCode? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
