package com.valsalia.android.ui.settings

/** Where Add is: the page, the root it began at, and how deep it has gone. */
internal data class AddStop(val page: AddPage, val root: AddPage, val depth: Int)
