/*
 * Maps a list index to the key of that index's server.
 */
package com.valsalia.android.ui

import com.valsalia.core.models.Server

class ServerListKeyOf(private val key: (Server) -> Any, private val items: List<Server>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
