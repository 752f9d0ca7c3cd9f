/*
 * Keeps the id of the server being dialled under a lock. mustLeaveAlone is true only for that id,
 * and null means no server.
 */
package com.valsalia.core.engines

class NodeDialWatch(id: Long? = null) {
    private val lock = Any()
    private var id: Long? = id

    val current: Long?
        get() = synchronized(lock) { id }

    fun mustLeaveAlone(serverID: Long): Boolean = current == serverID

    fun dialling(id: Long?) { synchronized(lock) { this.id = id } }
}
