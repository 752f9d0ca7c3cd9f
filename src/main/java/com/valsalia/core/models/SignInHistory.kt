package com.valsalia.core.models

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, and SignInEvent must also be serializable.
 */
@Serializable
data class SignInHistory(
    val enabled: Boolean,
    val logins: List<SignInEvent>,
)

/** Identity of a sign-in event: the server ID when present, otherwise time, IP and kind joined by '|'. */
internal fun signInEventKey(serverID: Long?, at: String, ip: String, kind: String): String =
    serverID?.toString() ?: "$at|$ip|$kind"
