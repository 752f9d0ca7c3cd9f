package com.valsalia.android.ui.fleet

/** Test tags of the AI mode's pill, flags, countries sheet, brief and order page. */
internal object AiTags {
    fun flag(code: String) = "ai-flag-${code.lowercase()}"
    fun pill(mode: String) = "ai-pill-$mode"
    fun sheetRow(code: String) = "ai-sheet-row-${code.lowercase()}"
    fun sheetTick(code: String) = "ai-sheet-tick-${code.lowercase()}"
    fun briefStyle(raw: String) = "ai-brief-style-$raw"
    fun orderRow(n: Int) = "ai-order-row-$n"
    fun orderMark(n: Int) = "ai-order-mark-$n"
}
