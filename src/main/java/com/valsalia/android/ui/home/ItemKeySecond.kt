package com.valsalia.android.ui.home

/** Maps an index to the key of the item at that index. */
class ItemKeySecond(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    /**
     * i must lie in 0 until items.size, else indexing throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
