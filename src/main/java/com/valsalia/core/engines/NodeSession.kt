/*
 * Runs the engine's session step for the server, recording into book.
 */
package com.valsalia.core.engines

import com.valsalia.core.engines.NodeCarryEngine.Book
import com.valsalia.core.models.Server

internal suspend fun nodeSession(engine: NodeCarryEngine, server: Server, book: Book) {
    engine.session(server, book)
}
