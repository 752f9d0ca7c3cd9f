package com.valsalia.android.ui.sites

// Maps a list index to the key of the item at that index.
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
