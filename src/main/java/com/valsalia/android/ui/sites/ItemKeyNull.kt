package com.valsalia.android.ui.sites

// Default content type for list items: null for every item.
object ItemKeyNull : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
