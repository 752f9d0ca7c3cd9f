package com.valsalia.android.ui.journal

import com.valsalia.core.logic.ActivityLog
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.max

/**
 * Everything the log screen says aloud or writes down, in one place.
 */
object JournalWords {

    // ---- The screen ---------------------------------------------------------------------------

    const val TITLE = "Log"
    const val RAIL = "Log"

    const val HOLDS_NOTHING = "The log is empty."
    const val EMPTY = "Nothing recorded yet."

    // ---- Window -------------------------------------------------------------------------------

    /** Labels the row that offers the windows. */
    const val WINDOWS = "Send the last"

    // ---- Log actions --------------------------------------------------------------------------

    const val COPY = "Copy"

    const val CLIP_LABEL = "ValsaLia log"

    const val COPIED = "Copied"

    const val SHARE = "Share or copy the log"
    const val SHARE_FILE = "Share as a file"
    const val SHARE_TITLE = "Share log"

    const val CLEAR = "Clear the log"
    const val CLEARED_LINE = "log cleared"

    // ---- Send ---------------------------------------------------------------------------------

    const val SEND = "Send the log to ValsaLia, with a note"

    const val SEND_TITLE = "Send log"
    const val SEND_REVIEW = "Review what will be sent"

    /** Heads the optional note that goes with the log. */
    const val SEND_NOTE_HEADER = "What happened"

    const val SEND_PROMPT =
        "A few words about what went wrong and when — the log goes with them, as much of it as you pick below. " +
            "Optional, but it is what makes the log answerable."

    const val SEND_REVIEW_FOOTER = "The whole document, exactly as it goes to the server."

    const val SEND_BUTTON = "Send"
    const val SEND_SENT = "Sent. Thank you."
    const val RECEIPT = "log sent"

    /** A debug build sends the log only to a fake Central. */
    const val SEND_HELD = "Not sent: a debug build sends the log only to a fake Central."
    const val HELD_LINE = "log send held — debug build on the production Central"

    const val SHARE_DONE = "Done"
    const val SEND_CANCEL = "Cancel"

    /** The most characters of the note that go with the log. */
    const val NOTE_LIMIT = 1000

    /** The file to share could not be written; [why] says why. */
    fun notWritten(why: String): String = "log: the file to share was not written ($why)"

    const val SEND_FAILED = "Something went wrong."

    const val REFRESH = "Re-read the log"

    // ---- Formatting ---------------------------------------------------------------------------

    /** Marks a line that was said more than once in a row. */
    fun repeats(repeats: Int): String? = if (repeats > 1) "×$repeats" else null

    /**
     * Whether a new day starts between this entry and the one before it. Entries with no time on
     * them never open a day.
     */
    fun opensADay(entries: List<ActivityLog.Entry>, index: Int, timeZone: ZoneId = ZoneId.systemDefault()): Boolean {
        val at = entries[index].at
        // A line with no time on it never opens a day, so it never gets a day heading of its own.
        if (at == ActivityLog.distantPast) return false
        // The first line with a time always opens a day, as there is nothing before it to compare
        // with.
        if (index == 0) return true
        val before = entries[index - 1].at
        // A timed line that follows an untimed one opens a day, since there is no date to compare
        // it with.
        return before == ActivityLog.distantPast ||
            before.atZone(timeZone).toLocalDate() != at.atZone(timeZone).toLocalDate()
    }

    /** The full localized date, used as a heading between days. */
    fun day(at: Instant, timeZone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale).withZone(timeZone).format(at)

    /** A line's time of day, or dashes for a line with no time on it. */
    fun stamp(at: Instant, timeZone: ZoneId = ZoneId.systemDefault()): String =
        if (at == ActivityLog.distantPast) "--:--:--"
        else DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT).withZone(timeZone).format(at)

    /** The size the user is handed, in decimal units. */
    fun size(bytes: Long): String {
        return when {
            // Zero and negative counts both read as "Zero KB", never as "0 bytes".
            bytes <= 0 -> "Zero KB"
            bytes == 1L -> "1 byte"
            bytes < 1000L -> "$bytes bytes"
            else -> {
                // Rounding comes before the unit is picked, because rounding can reach 1000. 1 499
                // bytes rounds to "1 KB". 999 500 bytes rounds to 1000 KB, so it is shown as "1
                // MB" instead.
                val kilobytes = scaled(bytes, 3, 0)
                if (kilobytes < BigDecimal(1000)) "${kilobytes.plain()} KB"
                else {
                    // Megabytes keep one decimal, and trailing zeros are stripped. 5 950 000 bytes
                    // gives 6.0, which reads "6 MB". 999 950 000 bytes rounds to 1000.0, so it is
                    // shown as "1 GB".
                    val megabytes = scaled(bytes, 6, 1)
                    if (megabytes < BigDecimal(1000)) "${megabytes.plain()} MB"
                    else "${scaled(bytes, 9, 2).plain()} GB"
                }
            }
        }
    }

    /** A size moved down by [power] decimal places and rounded half up to [digits] digits. */
    private fun scaled(bytes: Long, power: Int, digits: Int): BigDecimal =
        BigDecimal(bytes).movePointLeft(power).setScale(digits, RoundingMode.HALF_UP)

    /** 5.90 → "5.9". */
    private fun BigDecimal.plain(): String = stripTrailingZeros().toPlainString()

    /** "2d 3h" — the length of the span between [from] and [to]. */
    fun length(from: Instant, to: Instant): String {
        // A reversed span counts as zero. Seconds are truncated to whole minutes, so 59 seconds
        // gives "0m".
        val totalMinutes = max(0L, Duration.between(from, to).seconds) / 60L
        var days = totalMinutes / (24L * 60)
        var hours = totalMinutes % (24L * 60) / 60L
        var minutes = totalMinutes % 60L

        // With days and hours both shown, the minutes are dropped and round the hour instead.
        if (days > 0 && hours > 0 && minutes > 0) {
            if (minutes >= 30) hours += 1
            if (hours == 24L) { days += 1; hours = 0L; minutes = 0L } else { minutes = 0L }
        }

        // Zero parts are left out, so 1d 0h 5m reads "1d 5m".
        return buildList {
            if (days > 0) add("${days}d")
            if (hours > 0) add("${hours}h")
            if (minutes > 0) add("${minutes}m")
        }.joinToString(" ").ifEmpty { "0m" }
    }

    /**
     * What the log holds: its span, its length and its approximate size.
     */
    fun holds(entries: List<ActivityLog.Entry>, timeZone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String {
        if (entries.isEmpty()) return "The log is empty."
        val size = size(ActivityLog.approximateBytes(entries))
        // A null span gets the wording for lines with no time. The size is still given.
        val span = ActivityLog.span(entries)
            ?: return "The log holds ${entries.size} lines with no time on them, $size."
        val (oldest, newest) = span
        val kept = length(oldest, newest)
        // The two ends are shown in the given zone and locale. The length and size follow them.
        return "The log holds " + moment(oldest, timeZone, locale) + " – " +
            moment(newest, timeZone, locale) + (if (kept.isEmpty()) "" else ", $kept") + ", $size."
    }

    fun moment(at: Instant, timeZone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale).withZone(timeZone).format(at)

    /** "486 characters" — of what is being sent. */
    fun reviewTitle(characters: Int) = "${grouped(characters)} characters"

    /** 12345 → "12 345". */
    fun grouped(n: Int): String = String.format(Locale.ROOT, "%,d", n).replace(',', ' ')

    // ---- The phone's record of itself --------------------------------------------------------

    /** The window sent, in lower case, and the number of characters. */
    fun sentLine(window: ActivityLog.Window, characters: Int): String = "log sent: ${window.label.lowercase(Locale.ROOT)}, $characters chars"
    fun failedLine(word: String) = "log sent failed: $word"

    /** A note longer than [NOTE_LIMIT] characters. */
    fun noteTooLong(characters: Int): String =
        "The note is ${grouped(characters)} characters long; at most ${grouped(NOTE_LIMIT)} go with the log."

    // ---- The clipboard ------------------------------------------------------------------------

    /** The clipboard refused the clip; [why] says why. */
    fun notCopied(why: String): String = "The log was not copied: the clipboard refused it ($why). Share as a file instead."
}
