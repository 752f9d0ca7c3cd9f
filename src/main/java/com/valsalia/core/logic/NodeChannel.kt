/*
 * Enumerates six channels, each carrying a lowercase raw string value.
 */
package com.valsalia.core.logic

enum class NodeChannel(val rawValue: String) {
    Api("api"),
    Awg("awg"),
    Proxy("proxy"),
    Xhttp("xhttp"),
    Ws("ws"),
    Apigw("apigw")
}
