package com.valsalia.android.ui.home

/** Maps an index to the content type of the item at that index. */
class ItemContentTypeSecond(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    /**
     * i must lie in 0 until items.size; null results pass through.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
