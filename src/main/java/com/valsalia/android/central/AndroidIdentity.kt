package com.valsalia.android.central

import android.content.Context
import android.util.Log
import com.valsalia.core.client.ControlFront
import com.valsalia.core.client.Ed25519Verify
import com.valsalia.core.client.FrontSeed
import java.util.Base64

/**
 * The device-side identity values in one place: the expected management host, the API host, the
 * packaged front seed and its pinned key, and the Tink Ed25519 verifier.
 */
object AndroidIdentity {
    /** The host this device expects Central's management side to answer from. */
    const val expectedHost = "manage.lanternway.example"

    /** THE SEEDED DOOR. The packaged seed file, read from the app's assets. */
    const val frontSeedAsset = "front-seed.json"

    /** THE VENDOR KEY. Ed25519, base64 of the raw public key, pinned right here; the seed is verified against it. */
    val frontSeedPublicKey: ByteArray = Base64.getDecoder().decode("Bvx1v4zuqxNfs0ytD6Pi4i9yngeBOJMf7VdR/j31ipM=")

    /** The public host this origin reaches Central on. */
    const val apiHost = "api.lanternway.example"

    /**
     * THE SEEDED vendor DOORS. The packaged seed, verified against the vendor key above; an asset
     * that does not read gives no doors.
     */
    fun seededFronts(context: Context): List<ControlFront> {
        // Any throw, whether from opening or reading the asset or from verifying it, is caught
        // here, so a missing or broken seed means no seeded doors rather than a crash.
        return try {
            val bytes = context.assets.open(frontSeedAsset).use { it.readBytes() }
            // Only the count of doors is logged, never their contents.
            seededFronts(bytes).also { Log.i(TAG, "front seed: ${it.size} seeded door(s)") }
        } catch (e: Exception) {
            Log.w(TAG, "front seed: the asset does not read (${e.javaClass.simpleName}); no seeded doors")
            emptyList()
        }
    }

    /** The verified doors of a seed's bytes, or none when the seed does not verify. */
    fun seededFronts(json: ByteArray): List<ControlFront> = FrontSeed.verified(json, frontSeedPublicKey, ed25519) ?: listOf()

    /**
     * The same tag is used across these files so their log lines can be filtered together.
     */
    private const val TAG = "LanternwayCentral"

    /** The Tink Ed25519 verifier, adapted to the core's own seam. A throw reads as false, in one place. */
    val ed25519 = Ed25519Verify { signature, message, publicKey ->
        runCatching { com.google.crypto.tink.subtle.Ed25519Verify(publicKey).verify(signature, message) }.isSuccess
    }
}
