package com.valsalia.android.tunnel

import android.net.NetworkCapabilities
import android.util.Log
import com.valsalia.core.logic.InterfaceTable

/**
 * Network watching that picks its path by API level. Callers get only the network object, never
 * the N type.
 */
object UnderlyingNetworkWatch {
    /** С этого уровня система сама держит для нас лучшую подходящую дорогу. */
    const val BEST_MATCHING_API = 31

    /** С этого уровня к требованиям дороги добавляется NET_CAPABILITY_FOREGROUND. */
    const val FOREGROUND_API = 28

    val WANTED = setOf(
        NetworkCapabilities.NET_CAPABILITY_INTERNET,
        NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
    )

    /**
     * Требования к дороге для данного уровня API.
     * На API 28+ к [WANTED] добавляется NET_CAPABILITY_FOREGROUND.
     */
    fun roadCapabilities(sdkInt: Int): Set<Int> =
        if (sdkInt >= FOREGROUND_API) WANTED + NetworkCapabilities.NET_CAPABILITY_FOREGROUND
        else WANTED

    /**
     * Начать следить за дорогой под туннелем.
     *
     * На API 31+ система сама держит лучшую подходящую дорогу и зовёт нас,
     * когда она меняется. Ниже следим за всеми подходящими сетями через [RoadEvents].
     *
     * @return [AutoCloseable] заявка на слежку;
     *   `null`, если следить не удалось
     */
    fun <N : Any> open(
        sdkInt: Int,
        calls: NetworkCalls<N>,
        available: (network: Any) -> Unit,
        lost: (network: Any) -> Unit,
        linked: (network: Any, `interface`: Any, links: InterfaceTable) -> Unit = { _, _, _ -> },
    ): AutoCloseable? = try {
        // This path requests WANTED only. FOREGROUND is added only on the lower-API path.
        if (sdkInt >= BEST_MATCHING_API) {
            calls.registerBestMatching(WANTED, object : NetworkEvents<N> {
                override fun lost(network: N) = lost(network)

                // проверку сети здесь не отслеживаем
                override fun validated(network: N, validated: Boolean) = Unit

                // The network is passed as both the road and the interface argument.
                override fun linked(network: N, links: InterfaceTable) =
                    linked(network, network, links)

                override fun available(network: N) = available(network)
            })
        } else {
            val required = roadCapabilities(sdkInt)
            // Seeded with the networks that are present now, so the first report is not empty when
            // a matching network already exists.
            val roads = RoadEvents(calls.present(required),
                gone = { road -> lost(road) },
                linkedOn = { road, network, links -> linked(road, network, links) },
                report = { road -> available(road) },
            )
            // Reports the seed, even if empty, before callbacks are registered. This sets told, so
            // early linked events are not dropped.
            roads.baseline()
            calls.registerAll(required, roads)
        }
    } catch (e: RuntimeException) {
        Log.w("ValsaLiaTunnel", "awg: the network could not be watched (${e.javaClass.name})")
        null
    }

    /**
     * Снимок известных сетей и того, проверена ли каждая из них.
     */
    data class Road<N>(
        val networks: Map<N, Boolean>,
    )

    class RoadEvents<N : Any>(
        seed: Map<N, Boolean>,
        private val gone: (road: Road<N>) -> Unit = {},
        private val linkedOn: (road: Road<N>, network: N, links: InterfaceTable) -> Unit = { _, _, _ -> },
        private val report: (road: Road<N>) -> Unit,
    ) : NetworkEvents<N> {
        // This is a copy, so later changes to the caller's map do not reach here. Insertion order
        // is kept.
        private val networks = LinkedHashMap(seed)

        private var told: Road<N>? = null

        private fun tell(road: Road<N>) {
            told = road
            report(road)
        }

        fun baseline() {
            // toMap snapshots the state, so a reported Road never changes after it is told.
            tell(Road(networks.toMap()))
        }

        override fun available(network: N) {
            // A repeated available is ignored, so it does not reset a validated network back to
            // false.
            if (networks.containsKey(network)) return
            networks[network] = false
            tell(Road(networks.toMap()))
        }

        override fun validated(network: N, validated: Boolean) {
            // An unknown network is added here too, because a missing entry equals neither true
            // nor false.
            if (networks[network] == validated) return
            networks[network] = validated
            tell(Road(networks.toMap()))
        }

        override fun linked(network: N, links: InterfaceTable) {
            if (!networks.containsKey(network)) return
            // Ignored until a road has been told, and again after the last network is lost.
            val road = told ?: return
            linkedOn(road, network, links)
        }

        override fun lost(network: N) {
            // The values are never null, so null means the network was unknown. A duplicate loss
            // is ignored.
            if (networks.remove(network) == null) return
            if (networks.isEmpty()) {
                // сетей не осталось: сообщаем об уходе последней сообщённой дороги
                val road = told ?: return
                told = null
                gone(road)
            } else {
                tell(Road(networks.toMap()))
            }
        }
    }
}
