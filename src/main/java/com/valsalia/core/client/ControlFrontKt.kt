@file:JvmName("ControlFrontKt")

package com.valsalia.core.client

import okhttp3.HttpUrl

/**
 * Строка URL без конечного `/`, если путь пуст (`/`), а запроса и фрагмента нет.
 */
internal val HttpUrl.absoluteString: String
    get() {
        val s = toString()
        return if (encodedPath == "/" && query == null && fragment == null) s.removeSuffix("/") else s
    }
