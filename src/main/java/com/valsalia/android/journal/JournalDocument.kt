package com.valsalia.android.journal

import com.valsalia.core.coreJson
import com.valsalia.core.logic.ActivityLog
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.builtins.serializer

/**
 * Fits an activity log document within a limit in code points and a limit in
 * wire bytes (the UTF-8 size of the text as a JSON string, without the quotes).
 * A document over either limit loses its oldest entries, and a header line is
 * added that tells how many were left out.
 */
internal object JournalDocument {
    const val MAX_BYTES = 1_040_384
    const val MAX_CHARACTERS = 300_000

    /** The header line added to a cut document; [left] counts the entries left out. */
    fun trimmedLine(left: Int, limit: Int = MAX_CHARACTERS, bytes: Int = MAX_BYTES): String =
        "trimmed: the oldest $left lines are left out, to keep within " +
            "$limit characters and $bytes bytes"

    /**
     * The document of [entries] under [header], rendered at [now] in [timeZone].
     * A document within [limit] and [bytes] is returned as rendered; otherwise
     * the oldest entries are cut until it fits.
     */
    fun of(
        entries: List<ActivityLog.Entry>,
        header: List<String> = emptyList(),
        window: ActivityLog.Window? = null,
        now: Instant = Instant.now(),
        timeZone: ZoneId = ZoneId.systemDefault(),
        limit: Int = MAX_CHARACTERS,
        bytes: Int = MAX_BYTES,
    ): String {
        val whole = ActivityLog.document(entries, header, window, now, timeZone)
        if (whole.fits(limit, bytes)) return whole
        return build(shrink(entries, header, window, now, timeZone, limit, bytes, whole), now, timeZone)
    }

    /**
     * The entries, header and window that [of] renders: the input unchanged when
     * its document fits, otherwise the cut one.
     */
    fun cut(
        entries: List<ActivityLog.Entry>,
        header: List<String> = emptyList(),
        window: ActivityLog.Window? = null,
        now: Instant = Instant.now(),
        timeZone: ZoneId = ZoneId.systemDefault(),
        limit: Int = MAX_CHARACTERS,
        bytes: Int = MAX_BYTES,
    ): Cut {
        val whole = ActivityLog.document(entries, header, window, now, timeZone)
        if (whole.fits(limit, bytes)) return Cut(entries, header, window)
        return shrink(entries, header, window, now, timeZone, limit, bytes, whole)
    }

    /** The kept entries, the header lines and the window of a document. */
    data class Cut(
        val entries: List<ActivityLog.Entry>,
        val header: List<String>,
        val window: ActivityLog.Window? = null,
    )

    private fun build(cut: Cut, now: Instant, timeZone: ZoneId): String =
        ActivityLog.document(cut.entries, cut.header, cut.window, now, timeZone)

    private fun String.fits(limit: Int, bytes: Int): Boolean =
        points(this) <= limit && wireBytes(this) <= bytes

    /**
     * Starts from [firstGuess] (at least one entry cut), cuts further while the
     * document does not fit, then keeps entries back while it still fits.
     */
    private fun shrink(
        entries: List<ActivityLog.Entry>,
        header: List<String>,
        window: ActivityLog.Window?,
        now: Instant,
        timeZone: ZoneId,
        limit: Int,
        bytes: Int,
        whole: String,
    ): Cut {
        fun cutAt(at: Int): Cut =
            Cut(entries.drop(at), header + trimmedLine(at, limit, bytes), window)

        fun within(text: String): Boolean = text.fits(limit, bytes)

        var dropped = firstGuess(entries, header, window, now, timeZone, limit, bytes, whole)
            .coerceIn(1, entries.size)
        var text = build(cutAt(dropped), now, timeZone)
        while (!within(text) && dropped < entries.size) {
            dropped++
            text = build(cutAt(dropped), now, timeZone)
        }
        while (dropped > 1 && within(build(cutAt(dropped - 1), now, timeZone))) dropped--
        return cutAt(dropped)
    }

    /**
     * Estimates how many of the oldest entries to cut from the sizes of the
     * single entry lines and day lines, without rendering each candidate.
     * Returns entries.size when no cut fits by this estimate.
     */
    internal fun firstGuess(
        entries: List<ActivityLog.Entry>,
        header: List<String>,
        window: ActivityLog.Window?,
        now: Instant,
        timeZone: ZoneId,
        limit: Int,
        bytes: Int,
        whole: String = ActivityLog.document(entries, header, window, now, timeZone),
    ): Int {
        val size = entries.size
        // Entries at the distant past carry no date.
        val moments = entries.map {
            if (it.at == ActivityLog.distantPast) null else it.at.atZone(timeZone).toLocalDate()
        }
        // The day line an entry opens, for the first entry of each new date.
        var lastDay: LocalDate? = null
        val dayLines = moments.map { date ->
            if (date != null && date != lastDay) {
                lastDay = date
                ActivityLog.dayLine(date)
            } else {
                null
            }
        }
        val entryPoints = IntArray(size)
        val entryBytes = IntArray(size)
        for (i in 0 until size) {
            val line = ActivityLog.line(entries[i], timeZone)
            entryPoints[i] = points(line) + (dayLines[i]?.let { points(it) + 1 } ?: 0)
            entryBytes[i] = wireBytes(line) + (dayLines[i]?.let { wireBytes(it) + 2 } ?: 0)
        }
        // The index of the first dated entry at or after each index; size when none.
        val nextDated = IntArray(size + 1) { size }
        val lastEntry = size - 1
        for (i in lastEntry downTo 0)
            nextDated[i] = if (moments[i] != null) i else nextDated[i + 1]
        var suffixPoints = entryPoints.sum() + size - 1
        var suffixBytes = entryBytes.sum() + lastEntry * 2
        val trimmed = trimmedLine(size, limit, bytes)
        val remainderPoints = points(whole) - suffixPoints + points(trimmed) + 1
        val remainderBytes = wireBytes(whole) - suffixBytes + wireBytes(trimmed) + 2

        // The day line a cut at [from] adds: the first kept date had shared its
        // day line with an entry that is cut.
        fun addedDay(from: Int): String? {
            val next = nextDated[from]
            if (next < size && dayLines[next] == null) {
                return ActivityLog.dayLine(moments[next]!!)
            }
            return null
        }

        var from = 0
        while (from < size) {
            val day = addedDay(from)
            if (remainderPoints + suffixPoints + (day?.let { points(it) + 1 } ?: 0) <= limit &&
                remainderBytes + suffixBytes + (day?.let { wireBytes(it) + 2 } ?: 0) <= bytes) return from
            suffixPoints -= entryPoints[from] + 1
            suffixBytes -= entryBytes[from] + 2
            from++
        }
        return from
    }

    private fun points(text: String) = text.codePointCount(0, text.length)

    /** The UTF-8 size of [text] encoded as a JSON string, without the quotes. */
    fun wireBytes(text: String): Int =
        coreJson.encodeToString(String.serializer(), text).encodeToByteArray().size - 2
}
