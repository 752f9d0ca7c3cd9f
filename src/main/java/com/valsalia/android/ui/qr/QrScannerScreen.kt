package com.valsalia.android.ui.qr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** When set, frames come from this source instead of CameraX and no camera permission is asked. */
var qrFrameSourceOverride: QrFrameSource? = null

/** When set, replaces the camera permission check: true scans, false shows the denied state. */
var qrCameraPermissionOverride: Boolean? = null

/**
 * The "Scan QR" flow: asks the OS camera permission, shows a live viewfinder, watches frames via
 * CameraX, decodes them with [QrDecoder], and on the first hit hands the decoded text to [onCode].
 * This screen only turns camera frames into a code string.
 */
@Suppress("FunctionName")
@Composable
fun QrScannerScreen(
    onCode: (decoded: String) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var status: ScannerStatus by remember { mutableStateOf(ScannerStatus.Starting) }
    // A CAS latch taken before a decoded code is published: only the first decoded code in this
    // screen's lifetime reaches onCode, even if later frames carry a different code.
    val hitAlreadyDelivered = remember { AtomicBoolean(false) }
    // The same PreviewView is kept across recompositions because bindCameraX attaches the preview
    // to its surfaceProvider.
    val previewView = remember { PreviewView(context) }
    var decoded: String? by remember { mutableStateOf(null) }

    // Fire onCode only once a code decodes — kept out of the frame-analysis callback so it runs
    // in the composition's coroutine scope.
    LaunchedEffect(decoded) {
        // On first composition decoded is null and nothing is delivered. The effect restarts and
        // calls onCode once decoded turns non-null.
        decoded?.let(onCode)
    }

    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            status = if (granted) ScannerStatus.Scanning else ScannerStatus.Denied
        }

    // Decide once, when the screen appears, whether scanning can start: an injected frame source
    // needs no camera; otherwise a camera must exist and the permission must be granted (or
    // requested).
    LaunchedEffect(Unit) {
        when {
            // The override check comes before the camera-feature check so an injected source works
            // on devices without a camera. The permission override comes after it, so a missing
            // camera still yields Unavailable.
            qrFrameSourceOverride != null -> status = ScannerStatus.Scanning
            !context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ->
                status = ScannerStatus.Unavailable("no camera")
            qrCameraPermissionOverride == true -> status = ScannerStatus.Scanning
            qrCameraPermissionOverride == false -> status = ScannerStatus.Denied
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED -> status = ScannerStatus.Scanning
            else -> permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // While scanning, feed frames from the injected source or from CameraX through the first-hit
    // latch into `decoded`; the DisposableEffect keyed on `status` closes the binding on leave or
    // on a status change.
    DisposableEffect(status) {
        // The override is read once per run of this effect. A change to it takes effect only when
        // status changes.
        val frameSource = qrFrameSourceOverride
        val binding: AutoCloseable? =
            if (status == ScannerStatus.Scanning) {
                if (frameSource != null) {
                    frameSource.start { frame, width, height ->
                        handleFrame(hitAlreadyDelivered, { decoded = it }, frame, width, height)
                    }
                } else {
                    bindCameraX(context, lifecycleOwner, previewView, onFrame = { frame, width, height ->
                        handleFrame(hitAlreadyDelivered, { decoded = it }, frame, width, height)
                    }, onUnavailable = { status = ScannerStatus.Unavailable(it) })
                }
            } else {
                null
            }
        onDispose { binding?.close() }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The viewfinder is shown only for the CameraX path. An injected frame source has nothing
        // to preview.
        if (status == ScannerStatus.Scanning && qrFrameSourceOverride == null) {
            // The camera binding behind this preview is closed by the DisposableEffect above.
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        }

        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(onClick = onCancel, modifier = Modifier.testTag("qr-cancel")) {
                Text("Cancel", color = Color.White)
            }
            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = statusText(status),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier =
                        Modifier
                            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50))
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .testTag("qr-status"),
                )
                // Both the denied and unavailable states offer a fallback button. It calls
                // onCancel, the same as Cancel, leaving the caller to route to code entry.
                if (status == ScannerStatus.Denied || status is ScannerStatus.Unavailable) {
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onCancel, modifier = Modifier.testTag("qr-enter-code")) {
                        Text("Enter invite code instead")
                    }
                }
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}

/** Deliver [luminance]'s decoded code through the first-hit latch, if it carries one. */
private fun handleFrame(
    hitAlreadyDelivered: AtomicBoolean,
    setDecoded: (String) -> Unit,
    luminance: ByteArray,
    width: Int,
    height: Int,
) {
    val code = QrDecoder.decode(luminance, width, height) ?: return
    // compareAndSet lets exactly one caller flip the latch, so only the first decoded code is
    // published. Later codes, even different ones, are dropped.
    if (hitAlreadyDelivered.compareAndSet(false, true)) setDecoded(code)
}

private fun statusText(status: ScannerStatus): String =
    when (status) {
        ScannerStatus.Starting -> {
            "Starting camera\u2026"
        }

        ScannerStatus.Scanning -> {
            "Point at the invite QR code"
        }

        ScannerStatus.Denied -> {
            "Camera access denied. Enable it in Settings \u203a ValsaLia."
        }

        is ScannerStatus.Unavailable -> {
            "Camera unavailable: " + status.message
        }
    }

/**
 * Binds a CameraX [Preview] + [ImageAnalysis] to [lifecycleOwner]. The analyzer copies the first
 * plane out of each frame and hands it — with its width and height — to [onFrame]; the caller
 * decides whether the bytes are a code worth delivering (the first-hit latch). A failure to get
 * the camera provider is reported to [onUnavailable] with the exception's simple class name.
 * Returns an [AutoCloseable] that unbinds and shuts the executor down.
 */
private fun bindCameraX(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    onFrame: (luminance: ByteArray, width: Int, height: Int) -> Unit,
    onUnavailable: (message: String) -> Unit,
): AutoCloseable {
    // A single thread makes frames get analyzed one at a time, off the main thread.
    val analysisExecutor = Executors.newSingleThreadExecutor()
    val lateBinding =
        LateCameraBinding(
            ProcessCameraProvider.getInstance(context),
            ContextCompat.getMainExecutor(context),
            { provider: ProcessCameraProvider ->
                val cameraSelector =
                    when {
                        provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ->
                            CameraSelector.DEFAULT_BACK_CAMERA
                        provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ->
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        else -> error("no camera bound to this lifecycle can be found")
                    }
                val preview =
                    Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                val imageAnalysis =
                    ImageAnalysis
                        .Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                        .also { analysis ->
                            analysis.setAnalyzer(
                                analysisExecutor,
                                { image -> analyze(image, onFrame) },
                            )
                        }
                // The camera provider is shared, so use cases already bound to it are cleared
                // first and the new preview and analysis replace them.
                provider.unbindAll()
                provider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview,
                    imageAnalysis,
                )
                // The bind lambda yields Unit rather than the Camera returned by bindToLifecycle.
                Unit
            },
            { provider: ProcessCameraProvider -> provider.unbindAll() },
            { e: Exception -> onUnavailable(e::class.java.simpleName) },
        )
    // The binding is closed before the executor is shut down, so no new analyzer tasks are queued
    // onto a stopped executor.
    return AutoCloseable {
        lateBinding.close()
        analysisExecutor.shutdown()
    }
}

/** One CameraX frame → its first plane + dimensions → [onFrame], which owns the first-hit latch. */
private fun analyze(
    imageProxy: ImageProxy,
    onFrame: (luminance: ByteArray, width: Int, height: Int) -> Unit,
) {
    try {
        val plane = imageProxy.planes.firstOrNull() ?: return
        val width = imageProxy.width
        val height = imageProxy.height
        val rowStride = plane.rowStride
        val buffer = plane.buffer
        // Pack the plane as tightly as the decoder needs — width*height bytes, stripping any
        // per-row stride padding — so one code path feeds QrDecoder regardless of how the rows
        // are aligned.
        val luminance: ByteArray
        // Unpadded rows need no repacking, so the remaining buffer is copied in one bulk get.
        if (rowStride == width) {
            luminance = ByteArray(buffer.remaining())
            buffer.get(luminance)
        } else {
            val source = ByteArray(buffer.remaining())
            buffer.get(source)
            val packed = ByteArray(width * height)
            for (row in 0 until height) {
                // Each row starts rowStride bytes apart in the source but width bytes apart in the
                // packed array. For example, with width 640 and rowStride 672, row 2 copies
                // source[1344, 1984) into packed[1280, 1920).
                System.arraycopy(source, row * rowStride, packed, row * width, width)
            }
            luminance = packed
        }
        onFrame(luminance, width, height)
    } finally {
        // Closing in finally is required even on the early return for a missing plane. CameraX
        // delivers no further frames to this analyzer until the current ImageProxy is closed.
        imageProxy.close()
    }
}
