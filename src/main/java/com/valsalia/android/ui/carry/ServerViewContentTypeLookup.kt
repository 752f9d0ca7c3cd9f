package com.valsalia.android.ui.carry

import com.valsalia.core.logic.OperatorPictureRows

private class ServerViewContentTypeLookup(
    private val contentType: (OperatorPictureRows.Row) -> Any?,
    private val items: List<OperatorPictureRows.Row>,
) : (Int) -> Any? {
    /**
     * The index must be within items; contentType then sees that row.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
