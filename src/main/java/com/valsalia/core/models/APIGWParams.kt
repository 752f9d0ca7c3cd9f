package com.valsalia.core.models

/// The relay's APIGW params from the catalog. [from] answers null when the door
/// host or door address is missing or empty.
data class APIGWParams(
    val doorHost: String,
    val doorAddr: String,
    val stage: String,
    val path: String,
    val security: String,
) {
    companion object {
        const val defaultStage = "prod"

        fun from(params: JSONValue?): APIGWParams? {
            if (params == null) return null
            // A missing or empty door host or door address makes the whole params null. The other
            // fields only fall back.
            val host = str(params.get("door_host")) ?: return null       // required
            val addr = str(params.get("door_addr")) ?: return null       // required
            // An absent or empty stage becomes prod. An absent or empty path or security becomes
            // an empty string.
            return APIGWParams(
                host,
                addr,
                str(params.get("stage")) ?: defaultStage,
                str(params.get("path")) ?: "",
                str(params.get("security")) ?: "",
            )
        }

        /// An empty string counts as missing.
        private fun str(v: JSONValue?): String? = v?.stringValue?.takeIf { it.isNotEmpty() }
    }
}
