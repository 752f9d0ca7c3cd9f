package com.valsalia.core.models

/** Built-in transport `protocol` discriminators (transports use free-form `String`). */
object TransportProtocol {
    /**
     * Known values only; protocolName accepts any string, so a decoded Transport may match none.
     */
    const val awg = "awg"
    const val wg = "wg"
    const val reality = "vless-reality"
    const val apigw = "vmess-apigw"
    const val ws = "vmess-ws"
    const val xhttp = "vless-xhttp"
}
