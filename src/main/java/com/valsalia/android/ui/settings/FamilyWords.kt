package com.valsalia.android.ui.settings

import com.valsalia.core.models.FamilyMember
import com.valsalia.core.models.FamilyMemberDevice
import com.valsalia.core.models.FamilyRoster

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

// One sentence for the whole family: how many members and how many
// devices those members have between them.
internal fun familySummary(roster: FamilyRoster): String {
    // Only exactly one member reads as singular; zero reads "0 members".
    val members = if (roster.members.size == 1) "1 member" else "${roster.members.size} members"
    return "$members · ${familySeats(roster)}"
}

// Device entitlement as "N of M devices"; an absent total reads as
// "unlimited".
internal fun familySeats(roster: FamilyRoster): String {
    // A null limit reads as "unlimited"; seatsUsed 3 with a limit of 5 gives "3 of 5 devices".
    val total = roster.seatsLimit?.toString() ?: "unlimited"
    return "${roster.seatsUsed} of $total devices"
}

// The footnote behind the Family summary: used of total when the total is
// known, else the no-limit reading.
internal fun familySeatsFooter(roster: FamilyRoster): String = roster.seatsLimit?.let { limit ->
    "${roster.seatsUsed} of $limit devices in use across your family."
} ?: "${roster.seatsUsed} devices in use across your family; there is no limit."

// A member card's activity line, one sentence: how many devices they
// carry and when one was last seen, read from the devices' own last_seen.
internal fun memberActivityLine(
    member: FamilyMember,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    if (member.devices.isEmpty()) return "No devices yet"
    val count =
        if (member.devices.size == 1) "1 device"
        else "${member.devices.size} devices"
    // Devices without a last_seen are skipped; the most recent of the rest is shown.
    val latest = member.devices.mapNotNull { device -> device.lastSeen?.let { ServerDate.parse(it) } }.maxOrNull()
    // Devices exist but none has a usable last_seen.
    if (latest == null) return "$count · never seen"
    return "$count · last seen ${RelativeAge.text(latest, now, zone)}"
}

// A member-device row's title: the description when set, else the
// device's name, else a generic fallback word.
internal fun memberDeviceName(device: FamilyMemberDevice): String =
    device.description.takeUnless { it.isNullOrEmpty() }
        ?: device.name.takeUnless { it.isNullOrEmpty() }
        ?: "Device"

// A member-device row's secondary line: relative to the server-supplied
// last_seen.
internal fun memberDeviceLastSeen(
    device: FamilyMemberDevice,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String = device.lastSeen?.let { ServerDate.parse(it) }
    ?.let { "Last seen ${RelativeAge.text(it, now, zone)}" }
    ?: "Never seen"

// Binary units from KB up, and the decimal places shown for each.
private val BINARY_UNITS = listOf("KB", "MB", "GB", "TB", "PB", "EB")
/**
 * Paired by index with BINARY_UNITS, so both lists must keep the same length.
 */
private val BINARY_DECIMALS = listOf(0, 1, 2, 2, 2, 2)

// A rounded value at or above this moves up to the next unit.
private val THOUSAND_TWENTY_FOUR = BigDecimal(1024)

// Negative values render as '-' plus the magnitude. Values under one KB are
// counted in bytes; larger ones climb units (up to [topUnit]) using exact
// decimal rounding and US-locale grouping.
internal fun binaryByteCount(bytes: Long, topUnit: String = BINARY_UNITS.last()): String {
    // Zero reads as "Zero KB", not "0 bytes".
    if (bytes == 0L) return "Zero KB"
    val sign = if (bytes < 0) "-" else ""
    // Measured as a Double because abs(Long.MIN_VALUE) stays negative as a Long.
    val absolute = abs(bytes.toDouble())
    if (absolute < 1024.0) {
        val count = abs(bytes)
        // 1000 gives "1,000 bytes"; only exactly one byte is singular.
        return if (count == 1L) "${sign}1 byte" else "$sign${grouped(BigDecimal(count), 0)} bytes"
    }

    var magnitude = absolute / 1024.0
    var unitIndex = 0
    var decimals = BINARY_DECIMALS[unitIndex]
    // Rounded before the unit test, so a value that rounds to 1024 climbs. For example, 1,048,575
    // bytes is 1023.999 KB, which rounds to 1024, then climbs to 0.999999 MB and is shown as "1
    // MB".
    var scaled = magnitude.shortestDecimal().setScale(decimals, RoundingMode.HALF_UP)
    // A topUnit not in the list gives index -1, so values stay in KB.
    while (scaled >= THOUSAND_TWENTY_FOUR && unitIndex < BINARY_UNITS.indexOf(topUnit)) {
        unitIndex += 1
        decimals = BINARY_DECIMALS[unitIndex]
        magnitude /= 1024.0
        scaled = magnitude.shortestDecimal().setScale(decimals, RoundingMode.HALF_UP)
    }
    return "$sign${grouped(scaled, decimals)} ${BINARY_UNITS[unitIndex]}"
}

/**
 * Round a finite double to its shortest decimal expression that maps back to
 * the exact same double.
 */
private fun Double.shortestDecimal(): BigDecimal {
    // The exact expansion of 2.675 is 2.67499…, which HALF_UP would round to 2.67. The shortest
    // form 2.675 rounds to 2.68.
    val parsed = BigDecimal(this)
    // Seventeen significant digits always round-trip a finite double.
    for (precision in 1..17) {
        val rounded = parsed.round(MathContext(precision, RoundingMode.HALF_EVEN))
        if (rounded.toDouble() == this) return rounded
    }
    return parsed
}

/** Thousands-separated rendering with up to [decimals] places and half-up rounding. */
private fun grouped(value: BigDecimal, decimals: Int): String {
    val pattern = buildString {
        append("#,##0")
        // '#' places drop trailing zeros, so 1.50 reads "1.5".
        if (decimals > 0) append(".").append("#".repeat(decimals))
    }
    // US symbols fix ',' and '.' whatever the device locale.
    return DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).apply {
        roundingMode = RoundingMode.HALF_UP
    }.format(value)
}
