/*
 * Bundles the probe operations as function values passed in at construction. begin returns a Long
 * handle, and each other operation takes a handle as its last or only argument. The probes take
 * fingerprints, configs, targets, wanted byte counts and time budgets, and every probe returns a
 * String. progress returns a Long, while cancel and end return nothing. Budgets are Int
 * milliseconds, except in awgTCP, where the budget is a Long.
 */
package com.valsalia.core.engines

class ProbeCalls(
    val begin: () -> Long,
    val progress: (handle: Long) -> Long,
    val cancel: (handle: Long) -> Unit,
    val end: (handle: Long) -> Unit,
    val realityAuth: (fingerprint: String, budgetMs: Int, handle: Long) -> String,
    val vlessCarry: (fingerprint: String, targetURL: String, wanted: Long, budgetMs: Int, handle: Long) -> String,
    val awgTCP: (configJSON: String, targetHost: String, targetPort: String, budgetMs: Long, tokenMs: Int, tunnelMtu: Int, handle: Long) -> String,
    val pmtu: (configJSON: String, targetHost: String, wireMtu: Int, budgetMs: Int, handle: Long) -> String,
    val camouflage: (fingerprint: String, budgetMs: Int, handle: Long) -> String,
    val xhttpAuth: (fingerprint: String, budgetMs: Int, handle: Long) -> String,
    val xhttpCarry: (fingerprint: String, targetURL: String, wanted: Long, budgetMs: Int, handle: Long) -> String,
    val wsAuth: (fingerprint: String, budgetMs: Int, handle: Long) -> String,
    val wsCarry: (fingerprint: String, targetURL: String, wanted: Long, budgetMs: Int, handle: Long) -> String,
    val apigwAuth: (fingerprint: String, budgetMs: Int, handle: Long) -> String,
    val apigwCarry: (fingerprint: String, targetURL: String, wanted: Long, budgetMs: Int, handle: Long) -> String,
    val awgHandshake: (configJSON: String, family: String, budgetMs: Int, handle: Long) -> String,
)
