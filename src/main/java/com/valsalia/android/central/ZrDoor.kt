package com.valsalia.android.central

import com.valsalia.android.home.ZrToken

import kotlin.jvm.JvmStatic

/**
 * JNI-мост к нативной дверце. Нативную библиотеку загружает [ZrToken.load].
 */
object ZrDoor {

    /**
     * Loading in init ensures the library is in place before the first external call through this
     * object.
     */
    init {
        // Библиотеку загружает тот же метод, что и для ZrToken.
        ZrToken.load()
    }

    /**
     * Передаёт [params] в нативный старт дверцы. Возвращает ответ нативного кода строкой либо `null`
     * (старт не удался). Байты [params] и ответа зануляются после использования.
     */
    fun start(params: String): String? {
        val paramsBytes = params.toByteArray(Charsets.UTF_8)
        try {
            // A null result returns at once, and the outer finally still zeroes paramsBytes.
            val out = nativeDoorStart(paramsBytes) ?: return null
            try {
                return String(out, Charsets.UTF_8)
            } finally {
                // The returned String has already been decoded, so wiping these bytes does not
                // change it.
                out.fill(0)
            }
        } finally {
            paramsBytes.fill(0)
        }
    }

    /** Останавливает дверцу по полученному из [start] `handle`. */
    fun stop(handle: Long) = nativeDoorStop(handle)

    @JvmStatic private external fun nativeDoorStart(params: ByteArray): ByteArray?

    @JvmStatic private external fun nativeDoorStop(handle: Long)
}
