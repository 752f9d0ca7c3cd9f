package com.valsalia.android.ui.flags

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.valsalia.android.ui.components.FlagImages

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * The circular country flag pictures bundled as PNG assets under [DIR], one file per code,
 * decoded on demand and held in a small cache. A code without a bundled file has no flag.
 */
class FlagPictures internal constructor(
    private val list: () -> Array<String>?,
    private val open: (String) -> InputStream,
) : FlagImages {
    /** The live collection bundled in the package. */
    constructor(assets: AssetManager) : this(
        list = { assets.list(DIR) },
        open = { assets.open(it) },
    )

    /** The decoded pictures, held so a row scrolling back into view does not decode again. */
    private val cache = LruCache<String, ImageBitmap>(CACHED)

    /**
     * The codes bundled under the directory, read once: the card asks per visible row, and
     * answering by listing the assets every time would do the directory's work on the scroll.
     */
    private val codes: Set<String> by lazy {
        // A listing failure leaves the set empty for the life of the object, since the lazy value
        // is never computed again, so no code has a flag.
        try {
            list()
                ?.filter { it.endsWith(PNG) }
                ?.map { it.removeSuffix(PNG) }
                ?.toSet()
                .orEmpty()
        } catch (e: IOException) {
            Log.w(TAG, "the flag pictures' folder could not be listed (${e.javaClass.simpleName})")
            emptySet()
        }
    }

    /** Codes whose bytes would not decode: not asked again every frame either. */
    private val missing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun has(code: String): Boolean = code in codes

    override fun picture(code: String): ImageBitmap? {
        // A cached picture is answered first, before the bundled and missing checks.
        cache[code]?.let { return it }
        // Unbundled codes are never opened, and a code that failed once is never opened again.
        if (!has(code) || code in missing) return null
        val decoded =
            try {
                // decodeStream gives null for bytes it cannot decode, and use closes the stream
                // either way.
                open("$DIR/$code$PNG").use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                Log.w(TAG, "the flag picture of $code could not be read (${e.javaClass.simpleName})")
                null
            }
        // Both a read failure and undecodable bytes arrive here as null and are remembered in the
        // same set.
        if (decoded == null) {
            missing += code
            return null
        }
        val image = decoded.asImageBitmap()
        cache.put(code, image)
        return image
    }

    companion object {
        /** The asset folder the pictures are shipped in, one PNG per country. */
        const val DIR = "flags"

        /** The licence file of the collection. */
        const val LICENCE = "LICENSE-circle-flags.txt"

        private const val PNG = ".png"
        /**
         * The cache counts pictures, not bytes: each entry weighs one.
         */
        private const val CACHED = 64
        private const val TAG = "FlagPictures"

        @Volatile
        private var made: FlagPictures? = null

        /** The one collection of the process. */
        fun of(assets: AssetManager): FlagPictures = made ?: synchronized(this) {
            // Checked again under the lock so two first callers build only one; @Volatile lets
            // other threads see the finished instance.
            made ?: FlagPictures(assets).also { made = it }
        }
    }
}
