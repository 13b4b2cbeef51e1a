/*
 * Shows a live back-camera preview and turns any QR code in view into text for the caller. The
 * composable first settles the camera permission, then creates one daemon analysis executor and a
 * TextureView whose listener, QrCameraSession, opens the camera once the view's surface exists.
 * Each frame goes both to the preview surface and to a YUV ImageReader. The reader's callback
 * copies the luminance plane and, when no decode is running, hands it to the executor, which calls
 * decodeQrLuminance and posts any text to the main thread. The session's closed flag, set by
 * close() from either the view's release or the surface's destruction, stops delivery and queues
 * the release on the camera thread.
 */
package pl.raldavik.driver.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Back-camera preview that reads QR codes. Frames go to a single analysis thread that decodes the
 * newest one and hands every decoded text to [onQrScanned] on the main thread; frames arriving while
 * one is being decoded are dropped. Asks for the camera permission when it is missing.
 */
@Composable
fun QrCameraPreview(onQrScanned: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Seeded from the current permission so an already granted camera shows at once; the
    // launcher's result overwrites it, and a false result keeps the fallback UI.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
    }
    // Keyed on Unit, so the prompt opens by itself only on the first composition; later attempts
    // go through the button.
    LaunchedEffect(Unit) {
        if (!granted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    if (!granted) {
        Column(
            modifier = modifier.background(Color.Black).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Brak dostępu do aparatu", color = Color.White, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                Text("Zezwól na aparat")
            }
        }
        // Returning here means nothing below, the camera session included, is created without the
        // permission, which the MissingPermission suppression in open relies on.
        return
    }

    // Remembered so recompositions reuse one analysis thread; a daemon thread never keeps the
    // process alive on its own.
    val analysisExecutor = remember {
        Executors.newSingleThreadExecutor { r -> Thread(r, "QrAnalysis").apply { isDaemon = true } }
    }
    // With the executor as key, whatever QrCameraPreviewDisposable returns is disposed when this
    // call leaves composition.
    DisposableEffect(analysisExecutor) {
        QrCameraPreviewDisposable(analysisExecutor)
    }
    // The view factory runs once, so its lambda reads this state to reach the latest onQrScanned
    // rather than the one captured at creation.
    val onScanned by rememberUpdatedState(onQrScanned)
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                // The session is both the surface listener and the owner of the camera resources;
                // onRelease finds it again through surfaceTextureListener to close it.
                surfaceTextureListener = QrCameraSession(ctx, this, analysisExecutor) { text -> onScanned(text) }
            }
        },
        modifier = modifier.background(Color.Black),
        onRelease = { view -> (view.surfaceTextureListener as? QrCameraSession)?.close() },
    )
}

/** Decodes a QR code from a frame's luminance (Y) plane; null when the frame holds none. */
internal fun decodeQrLuminance(luma: ByteArray, rowStride: Int, width: Int, height: Int): String? {
    // rowStride is passed as the data width so row padding is skipped: with a 1280-wide frame and
    // a row stride of 1344, only the first 1280 bytes of each row are read, cropped from the
    // top-left corner.
    val source = PlanarYUVLuminanceSource(luma, rowStride, height, 0, 0, width, height, false)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
        // ReaderException covers not-found, checksum and format failures, so a frame without a
        // readable code gives null and the next frame is tried.
        null
    }
}

/**
 * camera2 session for the preview: opens the back camera once the TextureView has its surface and
 * streams to it and to a YUV ImageReader whose frames feed [analysisExecutor].
 */
private class QrCameraSession(
    private val context: Context,
    private val view: TextureView,
    private val analysisExecutor: ExecutorService,
    private val onText: (String) -> Unit,
) : TextureView.SurfaceTextureListener {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set while a decode is queued or running; frames arriving meanwhile are closed unread.
     */
    private val analysisInFlight = AtomicBoolean(false)
    private var thread: HandlerThread? = null
    /**
     * Camera callbacks, frame callbacks and the release in close all run on this one thread, so
     * they never overlap.
     */
    private var handler: Handler? = null

    // Released on the camera thread (see close).
    private var reader: ImageReader? = null
    private var preview: Surface? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null

    /**
     * Volatile because the main, camera and analysis threads all read it; once true it is never
     * reset.
     */
    @Volatile private var closed = false

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        fitPreview(width, height)
        open(texture)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        fitPreview(width, height)
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself; because close()
     * returns early once closed, the later call from onRelease does nothing.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        close()
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    /** Scales the 16:9 stream to fill the view without stretching, cropping what falls outside. */
    private fun fitPreview(width: Int, height: Int) {
        // A zero size would divide by zero below, so the current transform is kept.
        if (width == 0 || height == 0) return
        // In a portrait view the 1280x720 frame is compared as 720x1280.
        val (w, h) = if (height > width) FRAME_HEIGHT to FRAME_WIDTH else FRAME_WIDTH to FRAME_HEIGHT
        // The larger ratio makes the frame cover the whole view: a 1080x2400 view gives w=720,
        // h=1280 and scale = max(1.5, 1.875) = 1.875.
        val scale = maxOf(width.toFloat() / w, height.toFloat() / h)
        view.setTransform(Matrix().apply {
            // The TextureView stretches the buffer to its own size, so this undoes the stretch: in
            // the example, x scale 720*1.875/1080 = 1.25 and y scale 1280*1.875/2400 = 1, so 135
            // px spill off each side around the centre.
            setScale(w * scale / width, h * scale / height, width / 2f, height / 2f)
        })
    }

    @SuppressLint("MissingPermission") // QrCameraPreview only builds the session once CAMERA is granted.
    private fun open(texture: SurfaceTexture) {
        if (closed) return
        val manager = context.getSystemService(CameraManager::class.java) ?: return
        val ids = manager.cameraIdList
        // Prefers the first back-facing lens, falls back to any camera, and returns silently when
        // none is listed.
        val id = ids.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        } ?: ids.firstOrNull() ?: return
        val cameraThread = HandlerThread("QrCamera").apply { start() }
        val handler = Handler(cameraThread.looper)
        // Stored before the camera opens so that close() can post its release to this thread.
        thread = cameraThread
        this.handler = handler
        texture.setDefaultBufferSize(FRAME_WIDTH, FRAME_HEIGHT)
        val preview = Surface(texture).also { this.preview = it }
        // Two buffers let acquireLatestImage drop an older frame while taking a newer one.
        val frames = ImageReader.newInstance(FRAME_WIDTH, FRAME_HEIGHT, ImageFormat.YUV_420_888, 2)
        reader = frames
        frames.setOnImageAvailableListener({ analyze(it) }, handler)
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // Stored before the closed check so a release queued later still finds the device;
                // if close() already ran, the camera is closed here instead.
                device = camera
                if (closed) {
                    camera.close()
                    return
                }
                @Suppress("DEPRECATION") // the Surface-list form is the one API 26 has
                camera.createCaptureSession(listOf(preview, frames.surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        if (closed) return
                        session = s
                        // Both surfaces are targets, so every preview frame is also delivered to
                        // the reader.
                        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                            addTarget(preview)
                            addTarget(frames.surface)
                            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        }.build()
                        s.setRepeatingRequest(request, null, handler)
                    }

                    // Without a session there is nothing to stream, so the camera is released and
                    // the view stays black.
                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        camera.close()
                    }
                }, handler)
            }

            // open() is only called again from onSurfaceTextureAvailable, so after a disconnect or
            // error the preview stays stopped until the view gets a new surface.
            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
            }
        }, handler)
    }

    /** Takes the newest frame; its Y plane is copied so the image can go back to the camera at once. */
    private fun analyze(frames: ImageReader) {
        // Returns when no image is ready; older queued images are discarded.
        val image = frames.acquireLatestImage() ?: return
        // use closes the image on every path, including the early return when a decode is busy.
        image.use {
            if (!analysisInFlight.compareAndSet(false, true)) return
            val plane = it.planes[0]
            // Copied because the image is closed when this block ends, before the executor runs
            // the decode.
            val luma = ByteArray(plane.buffer.remaining()).also { bytes -> plane.buffer.get(bytes) }
            val rowStride = plane.rowStride
            val width = it.width
            val height = it.height
            try {
                analysisExecutor.execute {
                    try {
                        decodeQrLuminance(luma, rowStride, width, height)?.let { text ->
                            mainHandler.post { if (!closed) onText(text) }
                        }
                    } finally {
                        // Cleared in finally so a throwing decode can't hold the slot and block
                        // every later frame.
                        analysisInFlight.set(false)
                    }
                }
            } catch (e: RejectedExecutionException) {
                // The preview has left composition and the executor is shut down.
                analysisInFlight.set(false)
            }
        }
    }

    /** Stops the camera; the release runs on the camera thread, after any frame it is handling. */
    fun close() {
        if (closed) return
        // Set at once on the calling thread so queued results stop reaching onText before the
        // release runs.
        closed = true
        // Runs after any callback already queued on the camera thread; if open never got this far
        // the handler is null and there is nothing to release.
        handler?.post {
            session?.close()
            device?.close()
            reader?.close()
            preview?.release()
            thread?.quitSafely()
        }
    }

    private companion object {
        const val FRAME_WIDTH = 1280
        const val FRAME_HEIGHT = 720
    }
}
