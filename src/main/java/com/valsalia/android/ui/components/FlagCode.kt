package com.valsalia.android.ui.components

import android.icu.text.BreakIterator

/** Country codes for regional-indicator flag emoji, and splitting a line into flags and words. */
object FlagCode {
    /**
     * Regional indicator symbols run from A to Z in this range, so each offset from A is a letter
     * offset from 'a'.
     */
    private const val A = 0x1F1E6
    private const val Z = 0x1F1FF

    /** "gb" from the flag "🇬🇧"; null for anything that is not exactly two regional indicators. */
    fun of(flag: String): String? {
        // Each indicator is a surrogate pair, so "🇬🇧" is four chars but two code points.
        val points = flag.codePoints().toArray()

        if (points.size != 2 || points.any { it !in A..Z }) return null

        // For example, U+1F1EC minus A is 6, which gives 'g'.
        return points.fold(StringBuilder()) { code, point ->
            code.append(('a'.code + (point - A)).toChar())
        }.toString()
    }

    /** One segment of a line: a flag or the words between flags. */
    sealed interface Run {
        /** `emoji` is exactly what was in the source, so words still carry it when the flag
         *  itself cannot be drawn. */
        data class Flag(val code: String, val emoji: String) : Run
        data class Words(val text: String) : Run
    }

    /** Splits [text] into flags and words; [graphemeEnds] defaults to the device's own segmentation. */
    fun runs(
        text: String,
        graphemeEnds: (String) -> IntArray = ::deviceGraphemeEnds,
    ): List<Run> {
        val result = mutableListOf<Run>()
        val words = StringBuilder()

        var start = 0

        // Ends are exclusive and increasing. A flag is only found when one grapheme is exactly the
        // pair, so adjacent flags depend on the segmentation grouping them in twos.
        graphemeEnds(text).forEach { end ->
            val grapheme = text.substring(start, end)

            when (val code = of(grapheme)) {
                null -> words.append(grapheme)
                else -> {
                    // Pending words are flushed first to keep source order, and an empty Words run
                    // is never emitted.
                    if (words.isNotEmpty()) {
                        result.add(Run.Words(words.toString()))
                        words.clear()
                    }

                    result.add(Run.Flag(code, grapheme))
                }
            }

            start = end
        }
        // Whatever the boundaries did not cover goes through untouched.
        if (start < text.length) words.append(text, start, text.length)
        if (words.isNotEmpty()) result.add(Run.Words(words.toString()))
        return result
    }

    private fun deviceGraphemeEnds(text: String): IntArray {
        val iterator = BreakIterator.getCharacterInstance()

        iterator.setText(text)

        val ends = mutableListOf<Int>()
        // The first next() is the end of the first grapheme. Empty text gives DONE at once and an
        // empty array, so runs returns an empty list.
        var end = iterator.next()

        while (end != BreakIterator.DONE) {
            ends.add(end)
            end = iterator.next()
        }

        return ends.toIntArray()
    }

    /** The flag at the start of the line, for rows that draw it as their leading marker. */
    fun leading(
        text: String,
        graphemeEnds: (String) -> IntArray = ::deviceGraphemeEnds,
    ): String? = runs(text, graphemeEnds).firstOrNull().let { (it as? Run.Flag)?.code }
}
