// A stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which the registries do
// not serve, and for the camera behind it, a device. Its one camera faces back and films the image file that
// the system property valsalia.camera.frames names: from bindToLifecycle until unbindAll it hands that
// picture, as a luminance plane, to each bound ImageAnalysis's analyzer every 100 ms, while no earlier
// frame is still open. With the property unset there is no camera: hasCamera answers false.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
    private val streams = mutableListOf<ScheduledExecutorService>()

    fun hasCamera(cameraSelector: CameraSelector): Boolean =
        cameraSelector.facesBack && System.getProperty(FRAMES_PROPERTY) != null

    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        require(hasCamera(cameraSelector)) { "no camera matches the selector" }
        val file = File(System.getProperty(FRAMES_PROPERTY)!!)
        val picture = ImageIO.read(file) ?: throw IOException("$file is not an image")
        val (width, height) = picture.width to picture.height
        // ITU-R BT.601 luma of each pixel, row after row with no padding.
        val luminance = ByteArray(width * height) { i ->
            val rgb = picture.getRGB(i % width, i / width)
            (((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000).toByte()
        }
        useCases.filterIsInstance<ImageAnalysis>().forEach { analysis ->
            val open = AtomicBoolean(false)
            val stream = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }
            stream.scheduleWithFixedDelay({
                val executor = analysis.executor
                val analyzer = analysis.analyzer
                if (executor != null && analyzer != null && open.compareAndSet(false, true)) {
                    val frame = Frame(luminance, width, height) { open.set(false) }
                    try {
                        executor.execute { analyzer.analyze(frame) }
                    } catch (_: RejectedExecutionException) {
                        open.set(false)
                    }
                }
            }, 0, 100, TimeUnit.MILLISECONDS)
            streams += stream
        }
        return object : Camera {}
    }

    @Synchronized
    fun unbindAll() {
        streams.forEach { it.shutdownNow() }
        streams.clear()
    }

    private class Frame(luminance: ByteArray, override val width: Int, override val height: Int, private val onClose: () -> Unit) : ImageProxy {
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(
            object : ImageProxy.PlaneProxy {
                override val rowStride = width
                override val buffer: ByteBuffer = ByteBuffer.wrap(luminance).asReadOnlyBuffer()
            },
        )

        override fun close() = onClose()
    }

    companion object {
        private const val FRAMES_PROPERTY = "valsalia.camera.frames"

        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
