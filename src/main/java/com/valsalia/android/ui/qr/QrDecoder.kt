package com.valsalia.android.ui.qr

import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes a QR code from one frame of camera luminance.
 */
object QrDecoder {
    /** Returns the decoded text, or null if this frame holds no readable QR. NotFoundException just
     *  means "no code in this frame", which is the common case and not an error. */
    fun decode(luminance: ByteArray, width: Int, height: Int): String? {
        // The crop is the whole frame, starting at 0,0 and unmirrored. For example, 640 by 480
        // reads 307200 luminance bytes.
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        return try {
            // A fresh reader per call shares no state between frames.
            QRCodeReader().decode(bitmap).text
        } catch (_: NotFoundException) {
            null
        } catch (_: ChecksumException) {
            null
        } catch (_: FormatException) {
            null
        }
    }
}
