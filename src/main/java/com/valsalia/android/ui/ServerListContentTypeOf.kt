/*
 * Maps a list index to the content type of that index's server.
 */
package com.valsalia.android.ui

import com.valsalia.core.models.Server

class ServerListContentTypeOf(private val contentType: (Server) -> Any?, private val items: List<Server>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
