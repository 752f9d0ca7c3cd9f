package com.valsalia.core.config

import com.valsalia.core.coreJson
import com.valsalia.core.logic.ProvenServers
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.JSONValue
import com.valsalia.core.models.Server
import com.valsalia.core.models.Transport
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TunnelConfigTest {
    private val key = "A".repeat(43) + "="

    private fun server(endpoint: String, pubkey: String = key, countryCode: String = "NL"): Server =
        coreJson.decodeFromString(
            Server.serializer(),
            """{"server_id":7,"name":"n","location":"l","endpoint":"$endpoint","server_pubkey":"$pubkey",
               "my_tunnel_ip":"10.8.0.2","allowed_ips":"0.0.0.0/0","country_code":"$countryCode"}""",
        )

    private fun render(server: Server, privateKey: ByteArray = ByteArray(32)) =
        AwgConfig.render(privateKey, server, RussianRouting.Everything, emptyList(), false, emptyList())

    @Test
    fun awgRendersALiteralEndpointAndRefusesTheRest() {
        val ready = render(server("127.0.0.1:51820")) as AwgConfig.Result.Ready
        assertTrue(ready.uapi.contains("endpoint=127.0.0.1:51820\n"))
        assertTrue(ready.uapi.contains("public_key=" + "0".repeat(64) + "\n"))
        assertEquals(AwgConfig.Result.Refused(AwgConfig.Reason.NamedEndpoint), render(server("vpn.example:51820")))
        assertEquals(AwgConfig.Result.Refused(AwgConfig.Reason.InvalidEndpoint), render(server("127.0.0.1")))
        // The last base64 character carries two unused bits, which must be zero.
        assertEquals(AwgConfig.Result.Refused(AwgConfig.Reason.InvalidPublicKey), render(server("127.0.0.1:1", "A".repeat(42) + "B=")))
        assertEquals(AwgConfig.Result.Refused(AwgConfig.Reason.InvalidPrivateKey), render(server("127.0.0.1:1"), ByteArray(31)))
    }

    @Test
    fun xrayOutputHasItsKeysSortedAtEveryDepth() {
        val params = coreJson.decodeFromString(JSONValue.serializer(), """{"server_name":"s","public_key":"p","short_id":"ab"}""")
        val text = XrayConfig.render(Transport("vless-reality", "127.0.0.1:443", "tcp", 1, params), "uuid", 1280).decodeToString()
        fun sorted(e: JsonElement): Boolean = when (e) {
            is JsonObject -> e.keys.toList() == e.keys.sorted() && e.values.all(::sorted)
            is JsonArray -> e.all(::sorted)
            else -> true
        }
        val tree = coreJson.parseToJsonElement(text)
        assertTrue(text, sorted(tree) && tree.jsonObject.keys.containsAll(listOf("inbounds", "outbounds")))
    }

    @Test
    fun onlyRussiaListsOnlyRussianServers() {
        val servers = listOf(server("127.0.0.1:1", countryCode = "ru"), server("127.0.0.1:2", countryCode = "NL"))
        fun shown(routing: RussianRouting) = ProvenServers.filter(servers, null, TransportChoice.Auto, routing, keeping = setOf(7))
            .visible.map { it.countryCode }
        assertEquals(listOf("ru"), shown(RussianRouting.OnlyRussia))
        assertEquals(listOf("ru", "NL"), shown(RussianRouting.AllButRussia))
    }
}
