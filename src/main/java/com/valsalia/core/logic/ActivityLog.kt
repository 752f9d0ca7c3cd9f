package com.valsalia.core.logic

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.toJavaDuration

/**
 * Stateless helpers for the activity log: decoding stored lines, merging the app and tunnel
 * lines, folding repeats, windowing, size estimates and rendering the export document.
 */
object ActivityLog {
    /** Origin of one record. */
    enum class Source(val rawValue: String) {
        App("app"),
        Tunnel("tunnel");

        /** The compact tag shown in rendered lines. */
        val tag: String
            get() = when (this) {
                App -> "app"
                Tunnel -> "tun"
            }
    }

    /** One timestamped line. [repeats] collapses a run of identical messages —  1 means verbatim. */
    data class Entry(
        val at: Instant,
        val source: Source,
        val text: String,
        val repeats: Int = 1,
    )

    /** Stamp given to lines that carry no usable stamp of their own; such lines count as undated. */
    val distantPast: Instant = Instant.ofEpochMilli(-62_135_769_600_000L)

    private val stampFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)

    private val periodFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

    /** "<ms>|<repeats>|<text>" — the stored line form. */
    fun encode(at: Instant, repeats: Int, text: String): String =
        "${at.toEpochMilli()}|$repeats|$text"

    /** Everything before the second pipe is the stamp and the repeat count, everything after it
     *  is the message verbatim — its own pipes included. Fewer than three parts, or a
     *  non-numeric stamp or count, and the whole line is the message (stamped [distantPast]). */
    fun decode(line: String, source: Source): Entry {
        // The limit of 3 keeps every pipe after the second inside the message, so "5|1|a|b"
        // decodes with the text "a|b".
        val parts = line.split("|", limit = 3)
        val stamp = parts.getOrNull(0)?.let(::swiftInt)
        val repeats = parts.getOrNull(1)?.let(::swiftInt)
        // "5|x" has only two parts, so the whole line "5|x" becomes an undated message.
        if (parts.size == 3 && stamp != null && repeats != null) {
            return Entry(
                at = Instant.ofEpochMilli(stamp),
                source = source,
                text = parts[2],
                repeats = repeats.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt(),
            )
        }
        return Entry(at = distantPast, source = source, text = line)
    }

    /**
     * ONE timeline from the two files: decoded, filtered to [since], folded, then ordered by
     * stamp. Equal stamps keep their app-first order — the sort is stable.
     */
    fun merge(app: List<String>, tunnel: List<String>, since: Instant? = null): List<Entry> {
        val entries = app.map { decode(it, Source.App) } + tunnel.map { decode(it, Source.Tunnel) }
        // Undated lines carry distantPast, so any later cut drops them.
        val kept = since?.let { cut -> entries.filter { it.at >= cut } } ?: entries
        // Folding runs before sorting, so the indices kept while folding follow input order, with
        // app lines first.
        return folded(kept).sortedBy { it.at }
    }

    /**
     * Whether a new line carrying [with] (stamped [at]) continues a run whose last text is
     * [lastText] and whose first stamp was [since]: the text is the same and less than
     * [runSpan] has passed.
     */
    fun continuesRun(lastText: String?, since: Instant, with: String, at: Instant): Boolean =
        with == lastText && java.time.Duration.between(since, at) < runSpan.toJavaDuration()

    /**
     * Collapse entries with the same source, stamp and text: a later folded repeat replaces the
     * earlier one when its count is higher. Undated lines are always kept as they are.
     */
    fun folded(entries: List<Entry>): List<Entry> {
        data class Run(val source: Source, val at: Instant, val text: String)

        val out = ArrayList<Entry>(entries.size)
        val nearest = HashMap<Run, Int>()
        for (entry in entries) {
            if (entry.at == distantPast) {
                out += entry
                continue
            }
            val key = Run(entry.source, entry.at, entry.text)
            val index = nearest[key]
            /**
             * A plain line (repeats 1) is always appended, even beside an identical stamp and
             * text. Only the first occurrence's position is recorded, and a higher folded count
             * overwrites that slot in place. Example: counts 1, 3, 5 on one key leave a single
             * entry with count 5 where the first one sat; counts 1, 1 stay as two lines.
             */
            if (entry.repeats <= 1 || index == null) {
                if (index == null) nearest[key] = out.size
                out += entry
            } else if (entry.repeats > out[index].repeats) {
                out[index] = entry
            }
        }
        return out
    }

    /** The stamp of the first dated entry and of the last entry. Null when no entry is dated or
     *  the last entry is undated ([distantPast]). */
    fun span(entries: List<Entry>): Pair<Instant, Instant>? {
        // This assumes sorted input: the first dated entry is the oldest, and the last entry is
        // the newest.
        val oldest = entries.firstOrNull { it.at != distantPast } ?: return null
        val newest = entries.lastOrNull() ?: return null
        if (newest.at == distantPast) return null
        return oldest.at to newest.at
    }

    /**
     * A fast, deterministic SIZE ESTIMATE: the UTF-8 byte length of every message plus the fixed
     * per-line decoration (stamp, source tag, separators and — where a line repeats — " ×n"). It
     * ignores line breaks, so it reads a little low. Not an exact disk-size promise.
     */
    fun approximateBytes(entries: Collection<Entry>): Long {
        var total = 0L
        for (entry in entries) {
            // Example: "hi" with repeats 12 adds 2 + 16 + 2 + 3 = 23.
            total +=
                utf8Bytes(entry.text) +
                CHARS_PER_ENTRY +
                (if (entry.repeats > 1) entry.repeats.toString().length + CHARS_PER_REPEAT else 0)
        }
        return total
    }

    /**
     * One clean block: `HH:MM:SS [src] message`, runs suffixed ` ×n`, and a
     * `-- YYYY-MM-DD --` line above the first line of each new day — lines with no date of their
     * own ride with the day they follow. Timestamps format in [timeZone].
     */
    fun render(
        entries: List<Entry>,
        now: Instant = Instant.now(),
        timeZone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val formatter = stampFormat.withZone(timeZone)
        val lines = buildList {
            var previous: LocalDate? = null
            for (entry in entries) {
                // Undated entries leave previous unchanged, so they print under the last divider.
                // Undated entries before any dated one get no divider.
                if (entry.at != distantPast) {
                    val day = entry.at.atZone(timeZone).toLocalDate()
                    if (day != previous) {
                        add(dayLine(day))
                        previous = day
                    }
                }
                add(line(entry, formatter))
            }
        }
        return lines.joinToString("\n")
    }

    /** One formatted line. */
    fun line(entry: Entry, timeZone: ZoneId = ZoneId.systemDefault()): String =
        line(entry, stampFormat.withZone(timeZone))

    private fun line(e: Entry, f: DateTimeFormatter): String {
        // The fixed placeholder keeps undated lines the same width as dated ones.
        val stamp = if (e.at == distantPast) "--:--:--" else f.format(e.at)
        val suffix = if (e.repeats > 1) " ×${e.repeats}" else ""
        return "$stamp [${e.source.tag}] ${e.text}$suffix"
    }

    /** "-- YYYY-MM-DD --" — the day divider. */
    fun dayLine(day: LocalDate): String =
        String.format(Locale.ROOT, "-- %04d-%02d-%02d --", day.year, day.monthValue, day.dayOfMonth)

    /** "valsalia-log-YYYYMMDD-HHMMSS.txt" for [now] in [timeZone]. */
    fun fileName(now: Instant = Instant.now(), timeZone: ZoneId = ZoneId.systemDefault()): String {
        val c = LocalDateTime.ofInstant(now, timeZone)
        return String.format(
            Locale.ROOT,
            "valsalia-log-%04d%02d%02d-%02d%02d%02d.txt",
            c.year, c.monthValue, c.dayOfMonth, c.hour, c.minute, c.second,
        )
    }

    /**
     * The whole export document: a title line, the extra [header] lines, the retention window,
     * the covered period and the line count, then the rendered block.
     */
    fun document(
        entries: List<Entry>,
        header: List<String> = emptyList(),
        window: Window? = null,
        now: Instant = Instant.now(),
        timeZone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val head = buildList {
            add("ValsaLia log")
            addAll(header)
            window?.let { add("window: ${it.label.lowercase(Locale.ROOT)}") }
            span(entries)?.let { (first, last) ->
                val f = periodFormat.withZone(timeZone)
                // Both ends format in timeZone, the same zone as the rendered lines.
                add("period: ${f.format(first)} – ${f.format(last)}")
            }
            add("lines: ${entries.size}")
            add("")
            // An empty log still gets a line saying so.
            add(
                if (entries.isEmpty())
                    "Nothing recorded — the app and the tunnel wrote nothing, or the log was cleared."
                else
                    render(entries, now, timeZone),
            )
        }
        return head.joinToString("\n")
    }

    /** The viewer's retention choice. */
    enum class Window(val rawValue: String) {
        Hour("hour"),
        SixHours("sixHours"),
        Day("day"),
        All("all"),
        ;

        /** Identifier; the same as [rawValue]. */
        val id: String
            get() = rawValue

        /** How far back this window reaches; null = everything. */
        val reach: Duration?
            get() = when (this) {
                Hour -> 1.hours
                SixHours -> 6.hours
                Day -> 24.hours
                All -> null
            }

        /** "Last hour" … "Everything". */
        val label: String
            get() = when (this) {
                Hour -> "Last hour"
                SixHours -> "Last 6 hours"
                Day -> "Last 24 hours"
                All -> "Everything"
            }

        /**
         * Entries inside this window, counted back from [now]. The list starts at the first dated
         * entry no older than [runSpan] before the horizon; of what follows, entries older than the
         * horizon are kept only when they are folded repeats.
         */
        fun cut(entries: List<Entry>, now: Instant = Instant.now()): List<Entry> {
            val span = reach ?: return entries
            val horizon = now - span.toJavaDuration()
            // Example: at now 12:00, Hour gives a horizon of 11:00 and a reach of 10:55.
            val reach = horizon - runSpan.toJavaDuration()
            // This relies on sorted entries. Everything before the first dated entry at or after
            // the reach is discarded, undated entries included.
            val first = entries.indexOfFirst { it.at != distantPast && it.at >= reach }
            // No dated entry inside the reach gives an empty list.
            if (first < 0) return emptyList()
            // After that point, an entry older than the horizon survives only with repeats above
            // 1. Undated lines decoded from storage have repeats 1, so they drop out here.
            return entries.subList(first, entries.size).filter { it.at >= horizon || it.repeats > 1 }
        }
    }

    /**
     * How far apart two lines of one run may sit and still share it; [Window.cut] also looks
     * this far back past its horizon.
     */
    val runSpan: Duration = 5.minutes

    /** UTF-8 length of [s] in one pass over code points; a lone surrogate counts as one byte. */
    private fun utf8Bytes(s: String): Int {
        var bytes = 0
        var i = 0
        while (i < s.length) {
            val codePoint = s.codePointAt(i)
            bytes += when {
                codePoint < 0x80 -> 1
                codePoint < 0x800 -> 2
                // This test must come before the < 0x10000 branch, because codePointAt returns an
                // unpaired surrogate as its own value and it would otherwise count as 3.
                codePoint in 0xD800..0xDFFF -> 1 // a lone surrogate
                codePoint < 0x10000 -> 3
                else -> 4
            }
            // A supplementary code point spans two chars, so i moves past both.
            i += Character.charCount(codePoint)
        }
        return bytes
    }

    /** An optional sign, then digits only; anything else, or a value out of range, is null. */
    private fun swiftInt(s: String): Long? {
        // The shape check keeps input to an optional sign and ASCII digits 0–9. toLongOrNull then
        // returns null when the value overflows Long.
        val match = swiftIntShape.matches(s)
        return if (match) s.toLongOrNull() else null
    }

    private val swiftIntShape = Regex("[+-]?[0-9]+")

    /** Fixed per-line decoration added to each message's byte count. */
    private const val CHARS_PER_ENTRY: Int = 16

    /** Extra characters for a repeat suffix, on top of the repeat count's own digits. */
    private const val CHARS_PER_REPEAT: Int = 3
}
