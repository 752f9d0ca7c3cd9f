package com.valsalia.android.ui.carry

import com.valsalia.core.logic.OperatorPictureRows

private class ServerViewKeyLookup(
    private val key: (OperatorPictureRows.Row) -> Any?,
    private val items: List<OperatorPictureRows.Row>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
