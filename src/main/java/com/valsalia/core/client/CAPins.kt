package com.valsalia.core.client

/**
 * Certificate pins for Central: the ISRG Root family for the Let's Encrypt branch and the
 * USERTrust/Sectigo family for the Sectigo branch. [production] holds both branches.
 */
public object CAPins {
    // Let's Encrypt branch.
    public val isrgRootX1: String = "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M="
    public val isrgRootX2: String = "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI="
    public val isrgRootYE: String = "sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w="
    public val isrgRootYR: String = "fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88="

    // Sectigo branch.
    public val usertrustRSA: String = "x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4="
    public val usertrustECC: String = "ICGRfpgmOUXIWcQ/HXPLQTkFPEFPoDyjvH7ohhQpjzs="
    public val sectigoR46: String = "Douxi77vs4G+Ib/BogbTFymEYq0QSFXwSgVCaZcI09Q="
    public val sectigoE46: String = "sLVjNUaFYfW7n6EtgBeEpjOlcnBdNPMrZDRF36iwBdE="

    /**
     * A new pin must be declared above and also listed here, or it stays out of the production
     * set. Removing one branch's four pins leaves only the other issuer family.
     */
    public val production: Set<String> = setOf(
        isrgRootX1, isrgRootX2, isrgRootYE, isrgRootYR,
        usertrustRSA, usertrustECC, sectigoR46, sectigoE46,
    )
}
