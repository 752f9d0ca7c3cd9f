/*
 * Runs the engine's front step for the server, passing true, recording into book.
 */
package com.valsalia.core.engines

import com.valsalia.core.engines.NodeCarryEngine.Book
import com.valsalia.core.models.Server

internal suspend fun nodeFront(engine: NodeCarryEngine, server: Server, book: Book) {
    engine.front(server, book, true)
}
