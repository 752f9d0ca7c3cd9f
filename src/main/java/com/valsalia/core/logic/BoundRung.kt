package com.valsalia.core.logic

/**
 * Names the rungs that are session-bound.
 */
object BoundRung {
    /** `true` for the `vmess-ws` and `vmess-apigw` rungs, `false` for anything else (including null). */
    fun isBound(protocolName: String?): Boolean = protocolName == "vmess-ws" || protocolName == "vmess-apigw"
}
