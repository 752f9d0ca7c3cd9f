package com.valsalia.core.models

/** Outcome values of a resource phase. */
object ResourcePhase {
    /**
     * Each constant is a distinct lowercase string equal to its own name.
     */
    const val skipped = "skipped"
    const val ok = "ok"
    const val dns = "dns"
    const val tcp = "tcp"
    const val tls = "tls"
    const val http = "http"
    const val body = "body"
}
