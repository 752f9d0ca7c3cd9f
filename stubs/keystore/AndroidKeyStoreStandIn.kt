// A stand-in for the Android Keystore, a device service that Robolectric and a JVM do not have.
// It registers a security provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator keep
// keys in this process's memory, so the app's own Keystore code runs unchanged. It protects nothing.
package com.valsalia.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.ProviderException
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    internal val keys = ConcurrentHashMap<String, Key>()

    /** While true, every call refuses, as a Keystore that lost its keys or its service does. */
    @Volatile
    var refusing = false

    /** Registers the provider once per process. */
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    internal fun refuseIfAsked() {
        if (refusing) throw ProviderException("the keystore stand-in refuses")
    }

    const val NAME = "AndroidKeyStore"
}

private class StandInProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.${AndroidKeyStoreStandIn.NAME}", StandInKeyStore::class.java.name)
        put("KeyGenerator.AES", StandInAesGenerator::class.java.name)
    }
}

class StandInKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineGetKey(alias: String, password: CharArray?): Key? {
        AndroidKeyStoreStandIn.refuseIfAsked()
        return keys[alias]
    }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        AndroidKeyStoreStandIn.refuseIfAsked()
        keys[alias] = key
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw KeyStoreException("encoded keys are not kept")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw KeyStoreException("certificates are not kept")

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineSize(): Int = keys.size

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

    override fun engineLoad(stream: InputStream?, password: CharArray?) = AndroidKeyStoreStandIn.refuseIfAsked()
}

/** An AES generator that keeps each key under the alias its KeyGenParameterSpec names. */
class StandInAesGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256

    override fun engineInit(random: SecureRandom?) = Unit

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        bits = keysize
    }

    // Read by name: the spec's class comes from whichever class loader runs the app.
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 }?.let { bits = it }
    }

    override fun engineGenerateKey(): SecretKey {
        AndroidKeyStoreStandIn.refuseIfAsked()
        val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
        alias?.let { AndroidKeyStoreStandIn.keys[it] = key }
        return key
    }
}
