package com.valsalia.android.servers

import android.util.Log
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.core.coreJson
import com.valsalia.core.models.NodeUsageLedger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.toKotlinDuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Writes [bytes] to [file] so no other reader ever sees it half-written
 * and a crash leaves the old content or the new — never a torn file.
 * Temp + fsync + rename in the file's own directory.
 */
@Throws(IOException::class)
internal fun writeAtomically(file: File, bytes: ByteArray) {
    val dir = file.absoluteFile.parentFile ?: throw IOException("no directory for the file")
    // mkdirs returns false if another writer made the directory first, hence the second check.
    if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
        throw IOException("the file's directory cannot be made")
    }
    // The temp sits in the same directory so the move stays on one filesystem, which ATOMIC_MOVE
    // requires.
    val temp = File.createTempFile(file.name + ".", ".tmp", dir)
    try {
        FileOutputStream(temp).use { stream ->
            stream.write(bytes)
            // Synced before the rename, so the new name never points at unwritten data.
            stream.fd.sync()
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Throwable) {
        temp.delete() // the temp of a torn write goes too
        throw e
    }
}

/**
 * How long each server carried the session, kept in [file] as a [NodeUsageLedger]. A connected
 * session is credited as it ends, and up to now by [creditRunning]; the ledger's watermark lets a
 * new process resume the session it finds still connected without counting it twice.
 */
class UsageLedgerFile(private val file: File, private val now: () -> Instant = Instant::now) {
    private val lock = Any()
    private var ledger: NodeUsageLedger = read()

    /** The server whose session is being credited, or null. */
    private var live: Long? = null
    private val shown = MutableStateFlow(ledger.secondsByServer)

    /** Each server's credited seconds. */
    val seconds: Flow<Map<Long, Duration>> = shown.asStateFlow()

    /** Follows the tunnel: a connected server's session begins, and the one before it ends. */
    fun observe(state: TunnelState) = synchronized(lock) {
        val connected = (state as? TunnelState.Connected)?.serverID
        if (connected == live) return
        live?.let { credit(it) }
        if (connected == null) {
            ledger = ledger.copy(creditedUntil = null)
        } else {
            val started = Instant.ofEpochMilli(state.since)
            // A watermark at or past this session's start is this session's, left by another process.
            if (live != null || ledger.creditedUntil?.let { it >= started } != true) {
                ledger = ledger.beginSession(connected, started).copy(creditedUntil = started)
            }
        }
        live = connected
        save()
    }

    /** Credits the running session up to now. */
    fun creditRunning() = synchronized(lock) {
        live?.let { credit(it); save() }
    }

    private fun credit(serverID: Long) {
        val from = ledger.creditedUntil ?: return
        val to = now()
        ledger = ledger.credit(serverID, java.time.Duration.between(from, to).toKotlinDuration()).copy(creditedUntil = to)
    }

    private fun read(): NodeUsageLedger =
        try {
            coreJson.decodeFromString(NodeUsageLedger.serializer(), file.readText())
        } catch (e: Exception) {
            // A missing or unreadable ledger starts empty.
            NodeUsageLedger()
        }

    private fun save() {
        shown.value = ledger.secondsByServer
        try {
            writeAtomically(file, coreJson.encodeToString(NodeUsageLedger.serializer(), ledger).toByteArray(Charsets.UTF_8))
        } catch (e: IOException) {
            Log.w("ValsaLiaUI", "usage: the ledger was not written (${e.javaClass.simpleName})")
        }
    }
}
