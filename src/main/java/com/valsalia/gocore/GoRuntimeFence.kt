package com.valsalia.gocore

import android.app.Application
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Keeps each process to one Go runtime.
 *
 * GoCore (`libwg-go.so`) and ZrToken (`libzrtoken.so`) each bring up a Go
 * runtime, and one process holds one Go runtime. [enter] records the runtime
 * a process loads: a second, distinct runtime in the same process
 * hard-fails, and a runtime loading in a process whose name says it is not
 * its own either throws (when [strictNames] is on) or is logged.
 *
 * GoCore belongs in the [TUNNEL_PROCESS_SUFFIX] process (or the
 * [SPIKE_PACKAGE] process); ZrToken belongs in the app's own, unsuffixed
 * process. A process name that does not have the expected shape cannot be
 * judged and is treated as the wrong place.
 */
object GoRuntimeFence {

    /** The two shared libraries that each carry a Go runtime. */
    enum class Runtime(val library: String, val face: String) {
        Tunnel("libwg-go.so", "GoCore"),
        Token("libzrtoken.so", "ZrToken"),
    }

    /** Suffix of the process the tunnel runtime belongs in. */
    const val TUNNEL_PROCESS_SUFFIX = ":tunnel"

    /**
     * The spike runs the tunnel runtime in its own unsuffixed process, so the
     * tunnel check accepts this process name as well.
     */
    const val SPIKE_PACKAGE = "com.valsalia.spike"

    // Injectable boundaries — seams for the JVM tests.
    @Volatile
    private var processName: () -> String? = ::currentProcessName
    @Volatile
    private var strictNames = false
    @Volatile
    private var log: (String) -> Unit = { Log.w(TAG, it) }

    @JvmStatic
    fun processNameForTest(source: (() -> String?)?) {
        // Passing null restores the real process-name source.
        processName = source ?: ::currentProcessName
    }

    @JvmStatic
    fun strictNamesForTest(strict: Boolean?) {
        strictNames = strict ?: false
    }

    @JvmStatic
    fun logForTest(sink: ((String) -> Unit)?) {
        log = sink ?: { Log.w(TAG, it) }
    }

    private var entered: Runtime? = null

    /**
     * Enters [runtime] into this process's one Go-runtime slot: a second
     * distinct runtime hard-fails; a first [Runtime] in a process its name
     * says is not its own refuses (strict) or logs. Either way a throw leaves
     * the slot untouched, so a distinct runtime entering after a refusal still
     * hard-fails instead of being mistaken for a fresh first load.
     */
    @JvmStatic
    @Synchronized
    fun enter(runtime: Runtime) {
        // Every throw happens before the slot is written.
        verdict(runtime, processName(), entered)?.let { verdict ->
            when (verdict) {
                is Verdict.SecondRuntime -> throw IllegalStateException(verdict.reason)
                is Verdict.WrongPlace ->
                    if (strictNames) throw IllegalStateException(verdict.reason) else log(verdict.line)
            }
        }
        // This line is reached only when nothing threw. Re-entering the same runtime passes the
        // check and rewrites the slot with that same value.
        this.entered = runtime
    }

    /** What the fence does about one entry. */
    sealed class Verdict {
        /** A distinct runtime is already up in this process — breakage follows. */
        data class SecondRuntime(val reason: String) : Verdict()

        /** This runtime arrived in a process its name says is not its own. */
        data class WrongPlace(val reason: String, val line: String) : Verdict()
    }

    /** Pure brain: the verdict for [runtime] given [process] and the runtime already [entered]. */
    @JvmStatic
    fun verdict(runtime: Runtime, process: String?, entered: Runtime?): Verdict? {
        val name = "${runtime.library} (${runtime.face})"
        // An identical runtime is not a second one. This check runs before the name check, so it
        // hard-fails even when strictNames is off.
        if (entered != null && entered != runtime) {
            return Verdict.SecondRuntime(
                "$name refused in this process: ${entered.library} (${entered.face}) already runs " +
                    "here, and one process holds one Go runtime",
            )
        }
        // A null or badly shaped name gives WrongPlace. With strictNames off it is only logged,
        // and the load goes ahead.
        if (process == null || !isProcessName(process)) {
            return Verdict.WrongPlace(
                "$name loads only in a process it can name, and this process's name could not be " +
                    "read as one${process?.let { " (it read '${it.take(64)}')" }.orEmpty()}",
                "$name: this process's name could not be read as one; loading anyway (a release build)",
            )
        }
        val ours = when (runtime) {
            // The spike package must match exactly; a suffixed spike process gets no exemption.
            Runtime.Tunnel -> process.endsWith(TUNNEL_PROCESS_SUFFIX) || process == SPIKE_PACKAGE
            // Any ':' means a suffixed process. For example, "com.valsalia.app:tunnel" is not
            // Token's.
            Runtime.Token -> !process.contains(':')
        }
        if (ours) return null
        val home = when (runtime) {
            Runtime.Tunnel -> "only in the $TUNNEL_PROCESS_SUFFIX process"
            Runtime.Token -> "only in the app's own process"
        }
        val there = when (runtime) {
            Runtime.Tunnel -> "the app's process may hold ${Runtime.Token.library}"
            Runtime.Token -> "${Runtime.Tunnel.library} runs there"
        }
        return Verdict.WrongPlace(
            "$name loads $home; this is '$process' — $there, and " +
                "one process holds one Go runtime",
            "$name: this is not the ${home.removePrefix("only in ")}; loading anyway (a release build)",
        )
    }

    // Android package segments are Latin letters, digits, and underscores,
    // optionally followed by a ":name" process suffix; anything else is not a
    // name to judge by.
    private val processNameShape = Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+(:[A-Za-z0-9_.]+)?")

    /**
     * The whole string must match and needs at least two dotted segments. "com.example" passes;
     * "app" and "com.x:a b" fail.
     */
    @JvmStatic
    fun isProcessName(name: String): Boolean = name.matches(processNameShape)

    /**
     * argv[0] out of a NUL-separated `/proc/<pid>/cmdline` byte dump. Any byte
     * that cannot be text — and an empty name, the shape of a kernel thread —
     * yields null, as does a name that does not have the process-name shape.
     */
    @JvmStatic
    fun processNameFromCmdline(bytes: ByteArray): String? {
        // argv[0] ends at the first NUL, or at the buffer's end if there is none. For
        // "com.x.app\0--v\0", end is 9.
        val end = bytes.indexOf(0).takeIf { it >= 0 } ?: bytes.size
        // This covers an empty dump and a leading NUL.
        if (end == 0) return null

        val name = try {
            // REPORT makes bad bytes throw instead of becoming U+FFFD replacement characters that
            // might pass later checks.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, 0, end))
                .toString()
        } catch (_: CharacterCodingException) {
            return null
        }
        return name.takeIf(::isProcessName)
    }

    /**
     * `/proc/self/cmdline` fallback below API 28, where
     * `Application.getProcessName()` does not exist.
     */
    @JvmStatic
    fun processNameFromProcSelf(): String? = try {
        // An unreadable cmdline file yields null, so the caller judges the process as the wrong
        // place.
        processNameFromCmdline(File("/proc/self/cmdline").readBytes())
    } catch (_: IOException) {
        null
    }

    private fun currentProcessName(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            processNameFromProcSelf()
        }

    private const val TAG = "zr-fence"
}
