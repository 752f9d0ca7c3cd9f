package com.valsalia.android.store

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.KeyStoreException
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.valsalia.android.servers.writeAtomically
import com.valsalia.android.settings.SettingsSyncMarker
import com.valsalia.android.settings.SettingsTransactions
import com.valsalia.android.settings.SyncedSettings
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.SplitRoutesStamp
import com.valsalia.core.coreJson
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.ClientMode
import com.valsalia.core.models.DeviceSettings
import com.valsalia.core.models.MintedInvite
import com.valsalia.core.models.Server
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Reads the Keystore verdict off a cause chain (KeyStoreException
 * carries it only on API 33+). Follows at most 16 causes; null when
 * none is a KeyStoreException or the API level is too old.
 */
fun keystoreVerdict(e: Throwable): KeystoreVerdict? {
    // The verdict fields of KeyStoreException exist only from API 33, so older devices always get
    // null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
    var t: Throwable? = e
    var hops = 0
    // The 16-hop cap ends the walk even when causes form a loop.
    while (t != null && hops < 16) {
        if (t is android.security.KeyStoreException) {
            return KeystoreVerdict(
                transient = t.isTransientFailure,
                code = t.numericErrorCode,
                system = t.isSystemError,
            )
        }
        t = t.cause
        hops++
    }
    return null
}

/**
 * The process's store of every [Slot]: each value in its own file under `filesDir/store`, named
 * by its slot and sealed with AES-GCM under a key that the Android Keystore holds. Values are read
 * from disk on each access, so the app's process and `:tunnel` share one store. The sign-out hold
 * ([Slot.AUTO_CONNECT_HELD]) is kept as plaintext, so it can be written while the Keystore refuses.
 * A Keystore refusal, or a file that cannot be opened, throws [DeviceStoreException].
 */
class DeviceStore(context: Context) : SettingsTransactions, SettingsSyncMarker, SplitRoutesStamp {
    private val dir = File(context.applicationContext.filesDir, "store")
    private val resolver = context.applicationContext.contentResolver

    /** What taking the hold before a sign-out came to. */
    enum class SignOutHold { Held, LockBusy, Failed }

    // MARK: Credentials

    fun loadDeviceToken(): String? = text(Slot.DEVICE_TOKEN)

    /** Saving a new token is a sign-in; a hold left by the last sign-out stays until a press lets it go. */
    fun saveDeviceToken(token: String) = setText(Slot.DEVICE_TOKEN, token)

    fun saveWGPrivateKey(key: ByteArray) = write(Slot.WG_PRIVATE_KEY, key)

    fun loadWGPrivateKey(): ByteArray? = read(Slot.WG_PRIVATE_KEY)

    val acknowledgedProxyCredential: String? get() = text(Slot.PROXY_CREDENTIAL)

    /** This handset's id, or null when Android gives none. */
    fun handsetID(): String? =
        Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }

    override val isSignedIn: Boolean get() = loadDeviceToken() != null

    fun saveLastLoginEmail(email: String) = setText(Slot.LAST_LOGIN_EMAIL, email)

    // MARK: Servers and switches

    var cachedServers: List<Server>
        get() = text(Slot.CACHED_SERVERS)?.let { coreJson.decodeFromString(serversSerializer, it) } ?: emptyList()
        set(value) = setText(Slot.CACHED_SERVERS, coreJson.encodeToString(serversSerializer, value))

    var selectedServerID: Long?
        get() = text(Slot.SELECTED_SERVER)?.toLongOrNull()
        set(value) = setText(Slot.SELECTED_SERVER, value?.toString())

    var lastWorkingServerID: Long?
        get() = text(Slot.LAST_WORKING)?.toLongOrNull()
        set(value) = setText(Slot.LAST_WORKING, value?.toString())

    var lanBypass: Boolean
        get() = flag(Slot.LAN_BYPASS)
        set(value) = setFlag(Slot.LAN_BYPASS, value)

    var autoConnect: Boolean
        get() = flag(Slot.AUTO_CONNECT)
        set(value) = setFlag(Slot.AUTO_CONNECT, value)

    /** Whether the last sign-out holds auto-connect back. */
    val autoConnectHeld: Boolean get() = holdRecord().held

    /** The generation the hold's record carries: a press at it or later lets the hold go. */
    val holdGeneration: Long get() = holdRecord().stamp.generation

    var resourceChecks: Boolean
        get() = flag(Slot.RESOURCE_CHECKS)
        set(value) = setFlag(Slot.RESOURCE_CHECKS, value)

    var transportChoice: TransportChoice
        get() = text(Slot.TRANSPORT_CHOICE)?.let { TransportChoice(it) } ?: TransportChoice.Auto
        set(value) = setText(Slot.TRANSPORT_CHOICE, value.rawValue)

    var russianRouting: RussianRouting
        get() = text(Slot.RUSSIAN_ROUTING)?.let { RussianRouting.fromRawValue(it) } ?: RussianRouting.Everything
        set(value) = setText(Slot.RUSSIAN_ROUTING, value.rawValue)

    var manualByCountry: Boolean
        get() = flag(Slot.MANUAL_BY_COUNTRY)
        set(value) = setFlag(Slot.MANUAL_BY_COUNTRY, value)

    var manualCountry: String?
        get() = text(Slot.MANUAL_COUNTRY)
        set(value) = setText(Slot.MANUAL_COUNTRY, value)

    var shareLink: MintedInvite?
        get() = text(Slot.SHARE_LINK)?.let { coreJson.decodeFromString(MintedInvite.serializer(), it) }
        set(value) = setText(Slot.SHARE_LINK, value?.let { coreJson.encodeToString(MintedInvite.serializer(), it) })

    var lastRequest: LastRequest?
        get() = text(Slot.LAST_REQUEST)?.let { LastRequest.decode(it) }
        set(value) = setText(Slot.LAST_REQUEST, value?.let { LastRequest.encode(it) })

    override var settingsSynced: Boolean
        get() = flag(Slot.SETTINGS_SYNCED)
        set(value) = setFlag(Slot.SETTINGS_SYNCED, value)

    override var splitRoutesLastFetched: Instant?
        get() = instant(Slot.SPLIT_ROUTES_LAST_FETCHED)
        set(value) = setInstant(Slot.SPLIT_ROUTES_LAST_FETCHED, value)

    // MARK: Settings

    /** The synced settings, over the same slots as the switches above. */
    private val synced = object : SyncedSettings {
        override var settingsChangedHere: Int
            get() = number(Slot.SETTINGS_CHANGED_HERE)
            set(value) = setNumber(Slot.SETTINGS_CHANGED_HERE, value)
        override var settingsSentChange: Int
            get() = number(Slot.SETTINGS_SENT_CHANGE)
            set(value) = setNumber(Slot.SETTINGS_SENT_CHANGE, value)
        override var settingsSentAt: Instant?
            get() = instant(Slot.SETTINGS_SENT_AT)
            set(value) = setInstant(Slot.SETTINGS_SENT_AT, value)
        override var deviceSettings: DeviceSettings
            get() = DeviceSettings(
                mode = text(Slot.SETTINGS_MODE)?.let { ClientMode.fromRawValue(it) } ?: ClientMode.Auto,
                autoConnectOnBoot = autoConnect,
                lanBypass = lanBypass,
                countries = text(Slot.SETTINGS_COUNTRIES)?.let { coreJson.decodeFromString(countriesSerializer, it) }
                    ?: emptyList(),
            )
            set(value) {
                setText(Slot.SETTINGS_MODE, value.mode.rawValue)
                autoConnect = value.autoConnectOnBoot
                lanBypass = value.lanBypass
                setText(Slot.SETTINGS_COUNTRIES, coreJson.encodeToString(countriesSerializer, value.countries))
            }
        override var manualStops: Int
            get() = number(Slot.SETTINGS_MANUAL_STOPS)
            set(value) = setNumber(Slot.SETTINGS_MANUAL_STOPS, value)
        override var countriesChangedHere: Int
            get() = number(Slot.SETTINGS_COUNTRIES_CHANGED_HERE)
            set(value) = setNumber(Slot.SETTINGS_COUNTRIES_CHANGED_HERE, value)
        override var modeChangedHere: Int
            get() = number(Slot.SETTINGS_MODE_CHANGED_HERE)
            set(value) = setNumber(Slot.SETTINGS_MODE_CHANGED_HERE, value)
    }

    /** Runs [block] over the synced settings while this and every other process keep out. */
    override fun <T> settings(block: (SyncedSettings) -> T): T = locked(wait = true) { block(synced) }.getOrThrow()

    // MARK: Sign-out

    /**
     * Takes the auto-connect hold for a sign-out: [SignOutHold.LockBusy] while another process
     * holds the store's lock, [SignOutHold.Failed] when the hold could not be written.
     */
    fun holdForSignOut(): SignOutHold =
        try {
            locked(wait = false) {
                HoldRule.hold(holdRecord(), HoldStamp.SIGN_OUT, isSignedIn)?.let { writeHold(it) }
                SignOutHold.Held
            }.getOrElse { if (it is LockBusy) SignOutHold.LockBusy else throw it }
        } catch (e: IOException) {
            SignOutHold.Failed
        }

    /**
     * Holds auto-connect back for a closed access, while [stillDue] says no press came since it
     * closed; true when the hold was written.
     */
    fun holdForClosedAccess(stillDue: () -> Boolean): Boolean =
        locked(wait = true) {
            if (!stillDue()) return@locked false
            val held = HoldRule.hold(holdRecord(), HoldStamp.ACCESS_CLOSED, isSignedIn) ?: return@locked false
            writeHold(held)
            true
        }.getOrThrow()

    /** Holds auto-connect back after a command (a revoke, a held end) while signed in; true when written. */
    fun holdForCommand(): Boolean =
        locked(wait = true) {
            val held = HoldRule.hold(holdRecord(), HoldStamp.command(0), isSignedIn) ?: return@locked false
            writeHold(held)
            true
        }.getOrThrow()

    /** A press at [generation] lets the hold go, unless the hold is of a later one; true when let go. */
    fun letGoHold(generation: Long): Boolean =
        locked(wait = true) {
            val free = HoldRule.letGo(holdRecord(), HoldStamp.command(generation)) ?: return@locked false
            writeHold(free)
            true
        }.getOrThrow()

    /** Erases the account's values; the hold and the last sign-in email stay. */
    fun signOut() {
        locked(wait = true) {
            for (slot in Slot.entries) {
                if (slot == Slot.AUTO_CONNECT_HELD || slot == Slot.LAST_LOGIN_EMAIL) continue
                val file = File(dir, slot.fileName)
                if (file.exists() && !file.delete()) throw DeviceStoreException("${slot.fileName} could not be erased")
            }
        }.getOrThrow()
    }

    // MARK: Files

    private fun holdRecord(): HoldRecord =
        File(dir, Slot.AUTO_CONNECT_HELD.fileName).takeIf { it.exists() }
            ?.let { HoldRecord.decode(it.readText()) } ?: HoldRecord.NONE

    private fun writeHold(record: HoldRecord) = place(Slot.AUTO_CONNECT_HELD, record.encode().toByteArray())

    /** The store's lock is held elsewhere. */
    private class LockBusy : Exception()

    /**
     * Runs [block] under the store's lock: this JVM's lock, then a file lock that other processes
     * see. Without [wait], a lock held elsewhere fails at once with [LockBusy].
     */
    private fun <T> locked(wait: Boolean, block: () -> T): Result<T> {
        if (wait) jvmLock.lock() else if (!jvmLock.tryLock()) return Result.failure(LockBusy())
        try {
            dir.mkdirs()
            RandomAccessFile(File(dir, LOCK_FILE), "rw").channel.use { channel ->
                val lock = (if (wait) channel.lock() else channel.tryLock()) ?: return Result.failure(LockBusy())
                try {
                    return runCatching(block)
                } finally {
                    lock.release()
                }
            }
        } catch (e: IOException) {
            return Result.failure(DeviceStoreException("the store's lock could not be taken", e))
        } finally {
            jvmLock.unlock()
        }
    }

    private fun read(slot: Slot): ByteArray? {
        val file = File(dir, slot.fileName)
        if (!file.exists()) return null
        val sealed = try {
            file.readBytes()
        } catch (e: IOException) {
            throw DeviceStoreException("${slot.fileName} could not be read", e)
        }
        return sealing("${slot.fileName} could not be opened") { unseal(sealed) }
    }

    private fun write(slot: Slot, value: ByteArray?) {
        if (value == null) {
            val file = File(dir, slot.fileName)
            if (file.exists() && !file.delete()) throw DeviceStoreException("${slot.fileName} could not be erased")
            return
        }
        val sealed = sealing("${slot.fileName} could not be sealed") { seal(value) }
        place(slot, sealed)
    }

    /** Writes beside the slot's file, then renames over it, so a reader sees old or new, whole. */
    private fun place(slot: Slot, bytes: ByteArray) {
        try {
            writeAtomically(File(dir, slot.fileName), bytes)
        } catch (e: IOException) {
            throw DeviceStoreException("${slot.fileName} could not be written", e)
        }
    }

    private fun <T> sealing(what: String, work: () -> T): T =
        try {
            work()
        } catch (e: GeneralSecurityException) {
            throw DeviceStoreException(what + (keystoreVerdict(e)?.let { " (keystore ${it.code})" } ?: ""), e)
        } catch (e: ProviderException) {
            throw DeviceStoreException(what + (keystoreVerdict(e)?.let { " (keystore ${it.code})" } ?: ""), e)
        }

    private fun text(slot: Slot): String? = read(slot)?.decodeToString()

    private fun setText(slot: Slot, value: String?) = write(slot, value?.encodeToByteArray())

    private fun flag(slot: Slot): Boolean = text(slot) == "1"

    private fun setFlag(slot: Slot, value: Boolean) = setText(slot, if (value) "1" else "0")

    private fun number(slot: Slot): Int = text(slot)?.toIntOrNull() ?: 0

    private fun setNumber(slot: Slot, value: Int) = setText(slot, value.toString())

    private fun instant(slot: Slot): Instant? = text(slot)?.toLongOrNull()?.let { Instant.ofEpochMilli(it) }

    private fun setInstant(slot: Slot, value: Instant?) = setText(slot, value?.toEpochMilli()?.toString())

    private companion object {
        const val LOCK_FILE = ".lock"

        /** One lock for every store in this process, since file locks do not exclude within one. */
        val jvmLock = ReentrantLock()
        val serversSerializer = ListSerializer(Server.serializer())
        val countriesSerializer = ListSerializer(String.serializer())
    }
}

private const val KEYSTORE = "AndroidKeyStore"
private const val KEY_ALIAS = "valsalia-device-store"
private const val TRANSFORMATION = "AES/GCM/NoPadding"
private const val IV_BYTES = 12
private const val TAG_BITS = 128

/** [plain] sealed with AES-GCM under the stores' Keystore key: the IV, then the ciphertext. */
internal fun seal(plain: ByteArray): ByteArray {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, key())
    return cipher.iv + cipher.doFinal(plain)
}

/** What [seal] sealed; throws when the key refuses or the bytes were not sealed by it. */
internal fun unseal(sealed: ByteArray): ByteArray {
    if (sealed.size < IV_BYTES) throw AEADBadTagException("too short to be sealed")
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
    return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
}

/** The store's key in the Android Keystore, made on first use. */
private fun key(): SecretKey {
    val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
    generator.init(
        KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build(),
    )
    return generator.generateKey()
}
