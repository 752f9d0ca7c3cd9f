package com.valsalia.core.models

/**
 * The validated parameters of an XHTTP outbound.
 * [extra] is the optional config object, when present.
 */
data class XHTTPParams(
    val publicKey: String,
    val shortID: String,
    val serverName: String,
    val path: String,
    val mode: String,
    val extra: JSONValue? = null,
) {

    companion object {

        /**
         * The XHTTP params behind an outbound's `params`, or
         * `null` when any required field is missing/empty or the `extra`
         * config isn't an object. `extra` is optional; absent yields `null`.
         */
        fun from(params: JSONValue?): XHTTPParams? {
            // A missing params object is treated the same as one with missing required fields.
            if (params == null) return null

            // An empty string counts as missing, so "" for public_key or server_name rejects the
            // whole outbound.
            val publicKey = params["public_key"]?.stringValue
                ?.takeIf { it.isNotEmpty() } ?: return null

            val serverName = params["server_name"]?.stringValue
                ?.takeIf { it.isNotEmpty() } ?: return null

            val extra = when (val raw = params["extra"]) {
                // An absent key and an explicit JSON null both mean no extra. Any other non-object
                // value rejects the params rather than being dropped.
                null, JSONValue.Null -> null
                is JSONValue.Object -> raw
                else -> return null
            }

            return XHTTPParams(
                publicKey = publicKey,
                // shortID may be empty; path/mode default to empty when absent.
                shortID = params["short_id"]?.stringValue ?: "",
                serverName = serverName,
                path = params["path"]?.stringValue ?: "",
                mode = params["mode"]?.stringValue ?: "",
                extra = extra,
            )
        }
    }
}
