package pl.raldavik.driver

import android.app.Application
import org.maplibre.android.MapLibre
import pl.raldavik.driver.util.DriverErrorReporter
import pl.raldavik.driver.util.DriverErrorSanitizer

/**
 * Process bootstrap for the Driver app: initialises MapLibre and the
 * notification channels, and installs the uncaught-exception reporter.
 */
class DriverApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // MapLibre must be initialised before any map view is created.
        MapLibre.getInstance(this)
        // Create the driver notification channels at process start so they
        // exist before anything posts a notification.
        pl.raldavik.driver.service.DriverNotifications.ensureChannels(this)
        installUncaughtExceptionReporter()
    }

    /**
     * Reports uncaught exceptions and flushes the report right away, then
     * hands the exception on to the previously installed handler.
     */
    private fun installUncaughtExceptionReporter() {
        // The previous handler is captured before ours replaces it, so the crash can still reach
        // it and the process ends as it normally would.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                DriverErrorReporter.get().report(
                    category = "uncaught",
                    severity = "error",
                    message = throwable.message
                        ?: throwable::class.simpleName
                        ?: "Uncaught exception",
                    errorCode = "uncaught_${throwable::class.simpleName}",
                    context = DriverErrorSanitizer.buildContext(
                        mapOf(
                            "thread" to thread.name,
                            "stackTop" to throwable.stackTrace.firstOrNull()?.toString(),
                        ),
                    ),
                    flushImmediately = true,
                )
                // The report is flushed here because the process is about to die; anything left
                // queued would be lost.
                DriverErrorReporter.get().flush()
            } catch (e: Exception) {
                // Reporting failed; log it and still pass the crash on.
                android.util.Log.w("DriverApplication", "Failed to report uncaught exception: ${e.message}")
            }
            // Runs even when reporting threw, so a reporting failure never swallows the crash.
            prev?.uncaughtException(thread, throwable)
        }
    }
}
