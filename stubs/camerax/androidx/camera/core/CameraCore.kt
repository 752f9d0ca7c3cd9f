// A stand-in for CameraX's core classes (androidx.camera:camera-core), which the registries do not serve:
// only the classes and members that ui/qr calls. The camera behind them is ProcessCameraProvider's
// stand-in (camera/lifecycle), which hands the frames of an image file to an ImageAnalysis's analyzer as
// luminance planes; the preview shows nothing.
package androidx.camera.core

import java.nio.ByteBuffer
import java.util.concurrent.Executor

/** Which camera to use; the stand-in's one camera faces back. */
class CameraSelector private constructor(internal val facesBack: Boolean) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(true)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(false)
    }
}

/** What bindToLifecycle binds: a Preview or an ImageAnalysis. */
abstract class UseCase

/** The bound camera; nothing is read from it. */
interface Camera

/** A viewfinder use case; the stand-in camera draws nothing into its surface. */
class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null

    /** Where a preview would draw (a PreviewView). */
    interface SurfaceProvider

    class Builder {
        fun build(): Preview = Preview()
    }
}

/** Hands each camera frame to [Analyzer] on its executor, one frame at a time. */
class ImageAnalysis private constructor() : UseCase() {
    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = analyzer
        this.executor = executor
    }

    fun interface Analyzer {
        /** The analyzer closes [image]; no further frame comes until it does. */
        fun analyze(image: ImageProxy)
    }

    class Builder {
        /** The stand-in always keeps only the latest frame: none is queued while one is open. */
        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

/** One frame: its planes (the stand-in gives the luminance plane only) and size. */
interface ImageProxy : AutoCloseable {
    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int

    interface PlaneProxy {
        val rowStride: Int
        val buffer: ByteBuffer
    }
}
