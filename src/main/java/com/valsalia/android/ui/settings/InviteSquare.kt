package com.valsalia.android.ui.settings

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import com.valsalia.android.ui.secret.codeSquareMatrix
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

/**
 * The invite code as a picture to scan from a screen.
 *
 * Rides the code's own code-mode matrix (`codeSquareMatrix`).
 *
 * The picture is [SIDE] px, drawn module by module, stored as a PNG in the cache directory with a
 * fixed name, so a new invite overwrites the old one.
 */
internal object InviteSquare {
    /** Side length of the saved picture in px. */
    const val SIDE = 600

    /** The picture's file name - fixed so a new invite overwrites the old. */
    const val NAME = "valsalia-invite.png"

    /** The cache subdirectory the picture lives in. */
    const val DIR = "share"

    /** The file [write] creates for a given cache directory. */
    fun file(cacheDir: File): File = File(File(cacheDir, DIR), NAME)

    /**
     * The code as a black and white square, or null when it cannot be drawn. Pure, so the drawing
     * is testable without a file.
     */
    fun bitmap(code: String, side: Int = SIDE): Bitmap? {
        val matrix = codeSquareMatrix(code) ?: return null
        // A zero-width matrix counts as no square; it would make the cell size below a division by
        // zero.
        val modules = matrix.width.takeIf { it != 0 } ?: return null
        val image = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.WHITE)
        Canvas(image).apply {
            // The quiet zone around the code: without it a camera cannot find the code's edge.
            val inset = side * 0.08f
            // With SIDE 600 the inset is 48 px a side, leaving 504 px for the code; 21 modules
            // would give 24 px cells.
            val cell = (side - 2 * inset) / modules
            val paint = Paint().apply {
                color = Color.BLACK
                isAntiAlias = false
                style = Paint.Style.FILL
            }
            repeat(modules) { module ->
                repeat(modules) { bit ->
                    if (matrix[bit, module]) {
                        // Each cell uses the same rounded shared edges as its neighbours, so no
                        // gap or overlap shows between cells. bit runs along x and module along y.
                        drawRect(
                            edge(inset, cell, bit),
                            edge(inset, cell, module),
                            edge(inset, cell, bit + 1),
                            edge(inset, cell, module + 1),
                            paint,
                        )
                    }
                }
            }
        }
        return image
    }

    /** One edge of the grid, every edge computed the same way so cells never gain a seam. */
    private fun edge(inset: Float, cell: Float, index: Int): Float = (inset + index * cell).roundToInt().toFloat()

    /**
     * Draws the code square and writes it as a PNG; null when the code draws no square. Throws on an
     * IO failure.
     */
    @Throws(IOException::class)
    fun write(cacheDir: File, code: String): File? {
        // A null result returns before the try, so only a drawn bitmap reaches the recycle below.
        val image = bitmap(code) ?: return null
        try {
            val dir = File(cacheDir, DIR)
            // mkdirs can return false when the directory appeared in the meantime, so the second
            // isDirectory check accepts a directory made by someone else.
            if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
                throw IOException("$DIR: the directory cannot be made")
            }
            val target = file(cacheDir)
            // Through a `.partial` rename so a half-written picture is never left under the real
            // name.
            val partial = File(dir, "$NAME.partial")
            partial.outputStream().use { out ->
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw IOException("$NAME: the picture did not encode")
                }
            }
            // renameTo can fail while the target exists, so the old picture is deleted and the
            // rename tried once more before giving up.
            if (!partial.renameTo(target)) {
                target.delete()
                if (!partial.renameTo(target)) {
                    throw IOException("$NAME: the picture could not be put in place")
                }
            }
            return target
        } finally {
            // The bitmap is ~1.4 MB of dead weight once the file is out.
            image.recycle()
        }
    }

    /**
     * Removes every shared picture.
     */
    fun delete(cacheDir: File) {
        // listFiles is null when the directory is missing or unreadable, leaving nothing to
        // delete. Any leftover .partial file is removed with the rest.
        val names = File(cacheDir, DIR).listFiles() ?: return
        for (found in names) {
            // A file that is already gone counts as removed even when delete returns false; only
            // one still present is logged.
            if (!found.delete() && found.exists()) Log.w("ValsaLiaUI", "share: a picture could not be deleted")
        }
    }
}
