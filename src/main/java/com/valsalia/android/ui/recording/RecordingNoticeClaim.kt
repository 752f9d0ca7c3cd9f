package com.valsalia.android.ui.recording

import android.content.Context
import java.io.File
import java.io.IOException
import kotlin.math.roundToLong

/**
 * The notice's once-gate, kept on disk: one atomically-created file per
 * epoch (in milliseconds), so a claim survives process death and reboot.
 */
class RecordingNoticeClaim(private val dir: File) {

    /** Claim the notice slot for [epoch]; true only if no claim file existed yet. */
    fun claim(epoch: Double): Boolean = try {
        dir.mkdirs()
        // createNewFile is atomic and false if the file exists; epoch 1.5 gives
        // "notice-over-1500".
        File(dir, "$PREFIX${(epoch * 1000).roundToLong()}").createNewFile()
    } catch (_: IOException) {
        // A failed claim counts as taken, so the notice is skipped rather than shown twice.
        false
    } catch (_: SecurityException) {
        false
    }

    /** Removes every claim file. */
    fun clear() {
        dir.listFiles { file -> file.name.startsWith(PREFIX) }?.forEach { file -> file.delete() }
    }

    companion object {
        const val PREFIX = "notice-over-"

        fun of(context: Context): RecordingNoticeClaim =
            RecordingNoticeClaim(File(context.filesDir, "recording"))
    }
}
