package com.valsalia.android.central

import android.util.Log

import com.valsalia.core.client.FrontCacheStore

import java.io.File
import java.util.Base64

import org.json.JSONObject

/**
 * Файловый [FrontCacheStore]: значения по ключам хранятся в одном файле [file].
 *
 * Формат файла — объект `{ключ: base64(значение)}`, перезаписываемый целиком при каждой записи.
 *
 * Запись атомарная: пишется во временный файл рядом, затем `renameTo` поверх целевого — на диске
 * либо предыдущий целиком файл, либо новый, никакого полу-записанного состояния. Все операции под
 * общим [lock], чтобы read-modify-write (взять объект с диска, обновить, записать) одного ключа не
 * терялся при параллельных вызовах.
 *
 * Ошибки I/O поглощаются и уходят в лог без содержимого — только класс исключения.
 */
class FrontCacheFile(private val file: File) : FrontCacheStore {

    private val lock = Any()

    override fun read(key: String): ByteArray? = synchronized(lock) {
        val json = load() ?: return null
        val b64 = json.optString(key, "")
        // A missing key and a value stored from an empty array both come back as null, since the
        // default is the empty string.
        if (b64.isEmpty()) return null
        try {
            Base64.getDecoder().decode(b64)
        } catch (_: IllegalArgumentException) {
            null // повреждённая запись — как «нет такого ключа»
        }
    }

    override fun write(key: String, value: ByteArray?): Unit = synchronized(lock) {
        // A missing or unreadable file starts from an empty object, so this write replaces it with
        // just this key.
        val json = load() ?: JSONObject()
        // A null value removes the key, but the file is still rewritten in full.
        if (value == null) json.remove(key)
        else json.put(key, Base64.getEncoder().encodeToString(value))
        try {
            file.parentFile?.mkdirs()
            // Атомарная запись: сначала во временный файл РЯДОМ, затем один rename -> на диске всегда
            // либо предыдущий целиком корректный файл, либо новый — никогда полу-записанный.
            val tmp = File(file.parentFile, "${file.name}.tmp-${android.os.Process.myPid()}")
            // The lock belongs to this instance only, so the pid in the temp name keeps writers in
            // other processes off each other's temp file.
            tmp.writeText(json.toString(), Charsets.UTF_8)
            if (!tmp.renameTo(file)) {
                // After a failed rename the temp file is removed and the previous file on disk
                // stays unchanged.
                tmp.delete()
                Log.w(TAG, "front cache: the rename did not happen; nothing written")
            }
        } catch (e: Exception) {
            // Деталей (тип записи, её содержимое, любые ключи) в лог не кладём — только класс исключения.
            Log.w(TAG, "front cache: write failed (${e.javaClass.simpleName})")
        }
    }

    /** Читает весь файл как JSON-объект, либо `null`, если файла нет/не читается/не JSON. */
    private fun load(): JSONObject? {
        if (!file.isFile) return null
        return try {
            // Every read and write loads the whole file into memory.
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            Log.w(TAG, "front cache: does not read, treated as empty (${e.javaClass.simpleName})")
            null
        }
    }

    companion object {
        private const val TAG = "ValsaLiaCentral"

        /** Имя файла кэша. */
        const val NAME = "front-cache.json"
    }
}
