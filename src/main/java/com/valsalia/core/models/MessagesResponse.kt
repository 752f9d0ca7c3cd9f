package com.valsalia.core.models

import kotlinx.serialization.Serializable

/**
 * An unread count together with a list of user messages.
 */
@Serializable
data class MessagesResponse(
    val unread: Long,
    val messages: List<UserMessage>,
)
