/*
 * Hosts the driver Compose UI in one activity, lets the shared view model start install intents
 * through this activity, and has the model refresh its gates on every resume.
 */
package pl.raldavik.driver

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.screens.DriverRoot
import pl.raldavik.driver.ui.theme.DriverTheme

/**
 * Driver shell. Single activity hosting the Compose UI.
 */
class MainActivity : ComponentActivity() {
    private val vm: DriverViewModel by viewModels()

    /**
     * The view model outlives the activity, so the launcher is set in each onCreate to point it at
     * the current activity instance after a recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Install intents are launched from this activity.
        vm.setInstallIntentLauncher { intent -> startActivity(intent) }
        enableEdgeToEdge()

        setContent {
            DriverTheme {
                // Refresh the gate flags every time the activity resumes.
                DisposableEffect(lifecycle) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            vm.refreshGates()
                        }
                    }
                    lifecycle.addObserver(observer)
                    // Removing the observer on dispose stops a discarded composition from calling
                    // refreshGates on later resumes.
                    onDispose { lifecycle.removeObserver(observer) }
                }
                DriverRoot(vm = vm)
            }
        }
    }
}
