package com.valsalia.core.engines

import com.valsalia.core.models.NodeCarryStep
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Plafonds de duree appliques aux etapes d'un transport de noeud.
 */
object NodeCarryDeadlines {
    /** Plafond de l'etape FrontCarry. */
    val front = 4.seconds

    /** Plafond des etapes d'authentification, de handshake et de camouflage. */
    val handshake = 5.seconds

    /** Plafond des etapes de transport applicatif. */
    val carry = 10.seconds

    /** Attente maximale des premiers octets. */
    val firstByte = 5.seconds

    /** Silence maximal toleré apres le premier octet. */
    val idleAfterFirstByte = 2.seconds

    /** Duree maximale d'une resolution de nom. */
    val nameLookup = 3.seconds

    /** Plafond de la recherche de taille de paquet (etape Pmtu). */
    val packetSearch = 8.seconds

    /**
     * Maps each step to its cap. With no else branch, a new NodeCarryStep value will not compile
     * until it is placed in a group here.
     */
    fun ceiling(step: NodeCarryStep): Duration =
        when (step) {
            NodeCarryStep.FrontCarry -> front
            // Auth, handshake and camouflage steps share the 5-second cap.
            NodeCarryStep.RealityAuth,
            NodeCarryStep.AwgHandshake,
            NodeCarryStep.Camouflage,
            NodeCarryStep.XhttpAuth,
            NodeCarryStep.WsAuth,
            NodeCarryStep.ApigwAuth,
            -> handshake
            // Application transport steps get the longest cap, 10 seconds.
            NodeCarryStep.VlessAPI,
            NodeCarryStep.VlessCarry,
            NodeCarryStep.AwgTCP,
            NodeCarryStep.AwgTCPClamped,
            NodeCarryStep.XhttpCarry,
            NodeCarryStep.WsCarry,
            NodeCarryStep.ApigwCarry,
            -> carry
            // Packet-size search gets 8 seconds.
            NodeCarryStep.Pmtu -> packetSearch
        }
}
