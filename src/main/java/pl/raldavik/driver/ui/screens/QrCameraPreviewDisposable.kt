/*
 * Ends a Compose disposable effect by shutting down the camera-analysis executor.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class QrCameraPreviewDisposable(
    private val analysisExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // shutdown lets already queued analysis tasks finish but rejects new ones.
        analysisExecutor.shutdown()
    }
}
