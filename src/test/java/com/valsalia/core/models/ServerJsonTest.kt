package com.valsalia.core.models

import com.valsalia.core.coreJson
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerJsonTest {
    @Test
    fun aServerReadsPastKeysItDoesNotName() {
        val server = coreJson.decodeFromString(
            Server.serializer(),
            """{"server_id":3,"name":"Amsterdam","location":"NL","endpoint":"127.0.0.1:51820",
               "server_pubkey":"k","my_tunnel_ip":"10.8.0.3","allowed_ips":"0.0.0.0/0, ::/0",
               "dns":"","country_code":"nl","unknown":{"nested":[1,2]},"served_by":"v2"}""",
        )
        assertEquals(listOf("0.0.0.0/0", "::/0"), server.allowedIPs)
        assertNull(server.dns)
        assertEquals("\uD83C\uDDF3\uD83C\uDDF1", server.countryFlag)
        assertEquals(true, server.pingable)
    }

    @Test(expected = SerializationException::class)
    fun aServerWithoutAllowedIPsIsRefused() {
        coreJson.decodeFromString(
            Server.serializer(),
            """{"server_id":3,"name":"a","location":"b","endpoint":"c","server_pubkey":"k","my_tunnel_ip":"d"}""",
        )
    }
}
