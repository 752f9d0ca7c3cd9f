package com.valsalia.android.surfaces

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.valsalia.core.logic.SessionFacts
import com.valsalia.core.models.flagFor
import kotlin.math.hypot

/**
 * The flag a card's line carries, drawn as a round bitmap.
 */
internal object WidgetFlag {

    data class Place(val flag: String?, val rest: String)

    /**
     * Splits the leading flag of the reading's country off the place name.
     *
     * Home has no flag, and a place that does not start with the flag is
     * left whole.
     */
    fun split(reading: SessionFacts.Reading, place: String): Place {
        if (reading.isHome) return Place(null, place)
        val flag = flagFor(reading.countryCode) ?: return Place(null, place)
        if (!place.startsWith("$flag ")) return Place(null, place)
        /**
         * Drops the flag and the space after it, so "🇫🇷 Paris" gives flag "🇫🇷" and rest "Paris".
         */
        return Place(flag, place.substring(flag.length + 1))
    }

    /** The flag's round edge, as coverage of one pixel. */
    fun coverage(x: Int, y: Int, sizePx: Int): Float {
        val center = sizePx / 2f
        val d = hypot(x + 0.5f - center, y + 0.5f - center)
        // One pixel of soft edge. At 16 px the center is 8, so a corner pixel about 10.6 away gets
        // 0, a pixel centred on the rim gets 0.5, and inner pixels clamp to 1.
        return (center - d + 0.5f).coerceIn(0f, 1f)
    }

    // drawn once per emoji and size
    private val cache = HashMap<String, Bitmap>()

    /**
     * The cache is a plain HashMap shared by all callers, so lookups and inserts are serialised
     * here.
     */
    @Synchronized
    fun bitmap(emoji: String, sizePx: Int): Bitmap =
        cache.getOrPut("$emoji@$sizePx") { draw(emoji, sizePx) }

    private fun draw(emoji: String, sizePx: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = textSize(sizePx)
        paint.textAlign = Paint.Align.CENTER
        val metrics = paint.fontMetrics
        // Centres the glyph vertically; ascent is negative, so this moves the baseline down by
        // half the glyph's height.
        val emojiBaseline = sizePx / 2f - (metrics.ascent + metrics.descent) / 2f
        Canvas(bitmap).drawText(emoji, sizePx / 2f, emojiBaseline, paint)
        // round the flag off by scaling each pixel's alpha by its coverage
        val pixels = IntArray(sizePx * sizePx)
        bitmap.getPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx)
        cut(pixels, sizePx)
        bitmap.setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx)
        return bitmap
    }

    fun cut(pixels: IntArray, sizePx: Int) {
        for (y in 0 until sizePx) for (x in 0 until sizePx) {
            val i = y * sizePx + x
            val c = pixels[i]
            val a = ((c ushr 24) * coverage(x, y, sizePx)).toInt()
            pixels[i] = (a shl 24) or (c and 0x00FFFFFF)
        }
    }

    fun textSize(sizePx: Int) = sizePx * 1.45f

    /** The flag's size in dp. */
    const val SIZE_DP = 16
}
