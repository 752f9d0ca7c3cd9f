package com.valsalia.core.logic

import com.valsalia.core.models.Server

/**
 * Names a tunnel door by the place of the server behind it rather than by its
 * address.
 */
object DoorName {

    /** The host part of an endpoint. IPv6 is bracketed; the separator is the last colon only when the host has none itself. */
    fun endpointHost(endpoint: String): String {
        if (endpoint.startsWith("[")) {
            val end = endpoint.indexOf(']')
            return if (end >= 0) endpoint.substring(1, end) else endpoint
        }
        val colons = endpoint.count { it == ':' }
        // More than one colon and no brackets is a bare IPv6 address with no port.
        if (colons > 1) return endpoint
        val split = endpoint.lastIndexOf(':')
        return if (split >= 0) endpoint.substring(0, split) else endpoint
    }

    /**
     * The door this host serves, named the way the node names itself, without
     * the address. Null when no server carries it or when there is no host at all.
     */
    fun label(forDoorHost: String?, servers: List<Server>): String? {
        val host = forDoorHost?.takeIf { it.isNotEmpty() } ?: return null
        val server = servers.firstOrNull { endpointHost(it.endpoint) == host } ?: return null
        val place = server.city ?: server.country ?: server.name
        if (place.isEmpty()) return null
        val flag = server.countryFlag
        return if (flag.isNullOrEmpty()) place else "$flag $place"
    }
}
