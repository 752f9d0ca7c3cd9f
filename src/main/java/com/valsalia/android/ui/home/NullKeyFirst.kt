package com.valsalia.android.ui.home

/** Default content type: every item gets null. */
object NullKeyFirst : (Any) -> Any? {
    /**
     * The item is ignored, so all items share one type.
     */
    override fun invoke(item: Any): Any? = null
}
