/*
 * Turns one transport, proxy UUID, MTU and WS fence into an xray JSON config through
 * XrayConfig.render, decoding its bytes as UTF-8. Only for the vmess-apigw protocol does it expose
 * gateway door parameters and build the JSON body for that door; other protocols have no door. A
 * process-wide debugConfigEdit hook can rewrite every rendered config.
 */
package com.valsalia.android.tunnel

import com.valsalia.core.config.XrayConfig
import com.valsalia.core.models.APIGWParams
import com.valsalia.core.models.Transport
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class XrayRecipe(
    val rung: Transport,

    private val proxyUUID: String,

    val mtu: Int,

    val wsFence: XrayConfig.WSFence,
) {
    val needsDoor: Boolean get() = rung.protocolName == "vmess-apigw"

    /**
     * Parsed anew from rung.params on each read.
     */
    val door: APIGWParams? get() = if (needsDoor) APIGWParams.from(rung.params) else null

    /**
     * Собрать JSON-конфиг xray под переданный [localDoorPort].
     *
     * Если задан [debugConfigEdit], его непустой результат заменяет конфиг.
     */
    @Throws(
        XrayConfig.Failure.MalformedEndpoint::class,
        XrayConfig.Failure.NoAPIGatewayDoor::class,
        XrayConfig.Failure.NoPhysicalInterface::class,
        XrayConfig.Failure.NoProxyCredential::class,
        XrayConfig.Failure.UnknownXHTTPMode::class,
        XrayConfig.Failure.UnsafeWSSecurity::class,
        XrayConfig.Failure.UnusableAPIGWParams::class,
        XrayConfig.Failure.UnusableRealityParams::class,
        XrayConfig.Failure.UnusableWSParams::class,
        XrayConfig.Failure.UnusableXHTTPParams::class,
    )
    fun render(localDoorPort: Int? = null): String {
        val json = String(
            XrayConfig.render(rung, proxyUUID, mtu, localDoorPort = localDoorPort, wsFence = wsFence),
            Charsets.UTF_8,
        )
        // A non-null hook result replaces the rendered config; a null result, or no hook, keeps
        // it.
        return debugConfigEdit?.invoke(json) ?: json
    }

    /**
     * Тело запроса к двери.
     *
     * @return null, если дверь не нужна
     */
    fun doorRequest(): String? = door?.let { door ->
        buildJsonObject {
            put("door_host", door.doorHost)
            put("door_addr", door.doorAddr)
            put("stage", door.stage)
            put("target", "node")
        }.toString()
    }

    /**
     * proxyUUID is left out, so a logged recipe shows only the protocol, MTU and whether a door is
     * needed.
     */
    override fun toString(): String =
        "XrayRecipe(road=${rung.protocolName}, mtu=$mtu, door=$needsDoor)"

    companion object {
        /**
         * Правка готового конфига перед выдачей; null из неё оставляет конфиг как есть.
         */
        @Volatile
        var debugConfigEdit: ((json: String) -> String?)? = null
    }
}
