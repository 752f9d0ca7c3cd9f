/*
 * Builds WSParams from a JSON value, returning null when the value is null or has no usable host.
 */
package com.valsalia.core.models

data class WSParams(val host: String, val path: String, val security: String) {
    companion object {
        fun from(params: JSONValue?): WSParams? {
            if (params == null) return null
            // An empty host counts as missing, while path and security fall back to empty strings
            // instead.
            val host = params["host"]?.stringValue?.takeIf { it.isNotEmpty() } ?: return null
            val path = params["path"]?.stringValue ?: ""
            val security = params["security"]?.stringValue ?: ""
            return WSParams(host = host, path = path, security = security)
        }
    }
}
