package com.valsalia.core.logic

/**
 * A direct DNS answer: either the addresses it returned, or the response code
 * it was refused with.
 */
sealed interface DirectResolution {
    data class Addresses(val addresses: List<String>, val truncated: Boolean) : DirectResolution
    data class Refused(val rcode: Int) : DirectResolution
}
