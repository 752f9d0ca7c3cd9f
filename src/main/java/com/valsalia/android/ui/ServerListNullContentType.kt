package com.valsalia.android.ui

// Default content type for the server list's items: none.
object ServerListNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item places all rows in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
