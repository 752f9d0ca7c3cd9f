/*
 * Lists the three kinds that can tag a SheetLine's text.
 */
package com.valsalia.android.ui.settings

enum class SheetLineKind { Refusal, Mismatch, Rule }
