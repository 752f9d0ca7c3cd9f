package com.valsalia.core

import kotlinx.serialization.json.Json

/**
 * The one Json every model and Central reply goes through: keys a model does not name are
 * skipped (journal lines and Central replies carry more than the models read), and defaults are
 * not encoded.
 */
val coreJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
}
