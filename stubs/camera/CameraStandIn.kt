// Stand-in for the phone's camera (a plain device stand-in): Robolectric has no camera hardware and
// no TextureView surface, so these shadows give the app's own camera2 code a back camera, a preview
// surface and, in place of sensor frames, a YUV frame showing a QR code that the run or test chooses
// with CameraStandIn.show(text). Each show() hands one frame (luminance plane only) to every
// ImageReader the camera is streaming into; the app decodes it as it would a real frame.
// Register the four Shadow*StandIn classes below (robolectric.properties shadows=).
package stubs.camera

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import android.view.TextureView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers

object CameraStandIn {
    internal val readers = ConcurrentHashMap<Surface, ImageReader>()
    internal val streaming = ConcurrentHashMap<CameraCaptureSession, Collection<Surface>>()
    internal val pending = ConcurrentHashMap<ImageReader, ByteArray>()

    /** Puts a QR code holding [text] in front of the camera for one frame. */
    fun show(text: String) {
        for (surface in streaming.values.flatten()) {
            val reader = readers[surface] ?: continue
            pending[reader] = qrLuminance(text, reader.width, reader.height)
            val listener = ReflectionHelpers.getField<ImageReader.OnImageAvailableListener?>(reader, "mListener") ?: continue
            ReflectionHelpers.getField<Executor>(reader, "mListenerExecutor").execute { listener.onImageAvailable(reader) }
        }
    }

    /** Sessions with a repeating request running, i.e. a camera that is streaming. */
    fun streamingSessions(): Int = streaming.size

    /** White frame with the code's black modules in its middle. */
    private fun qrLuminance(text: String, width: Int, height: Int): ByteArray {
        val side = minOf(width, height) * 2 / 3
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        val left = (width - code.width) / 2
        val top = (height - code.height) / 2
        val luma = ByteArray(width * height) { 255.toByte() }
        for (y in 0 until code.height) for (x in 0 until code.width) {
            if (code[x, y]) luma[(top + y) * width + left + x] = 0
        }
        return luma
    }

    internal class Frame(private val luma: ByteArray, private val w: Int, private val h: Int) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        /**
         * Always 0, unlike real camera frames, whose timestamps increase from frame to frame.
         */
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
        /**
         * A YUV_420_888 image from a real camera has three planes, but this frame has only the Y
         * plane, so reading planes[1] or planes[2] fails here.
         */
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
        })
    }
}

/** The camera manager has one back camera, as a phone does. */
@Implements(CameraManager::class)
class ShadowCameraManagerStandIn : ShadowCameraManager() {
    @Implementation
    override fun getCameraIdList(): Array<String> {
        if (super.getCameraIdList().isEmpty()) {
            val back = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(back)
                .set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            addCamera("0", back)
        }
        return super.getCameraIdList()
    }
}

/** A TextureView gets its surface once attached, as hardware drawing would give it. */
@Implements(TextureView::class)
class ShadowTextureViewStandIn : ShadowTextureView() {
    @RealObject private lateinit var view: TextureView

    @Implementation
    protected fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        ReflectionHelpers.setField(view, "mListener", listener)
        if (listener != null) view.post { listener.onSurfaceTextureAvailable(SurfaceTexture(false), view.width, view.height) }
    }
}

/** Keeps which reader each reader surface belongs to; frames come only from show(). */
@Implements(ImageReader::class)
class ShadowImageReaderStandIn : ShadowImageReader() {
    @RealObject private lateinit var reader: ImageReader

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { CameraStandIn.readers[it] = reader }

    @Implementation
    protected fun acquireLatestImage(): Image? =
        CameraStandIn.pending.remove(reader)?.let { CameraStandIn.Frame(it, reader.width, reader.height) }

    @Implementation
    override fun close() {
        CameraStandIn.readers.values.remove(reader)
        CameraStandIn.pending.remove(reader)
        super.close()
    }
}

/** A repeating request makes the camera stream into its targets until the session closes. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class ShadowCaptureSessionStandIn : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSession

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        CameraStandIn.streaming[session] = request.targets.toList()
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun close() {
        CameraStandIn.streaming.remove(session)
        super.close()
    }

    companion object {
        @JvmStatic
        @Resetter
        fun reset() {
            CameraStandIn.readers.clear()
            CameraStandIn.streaming.clear()
            CameraStandIn.pending.clear()
        }
    }
}
