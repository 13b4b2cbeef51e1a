/*
 * Routes the app to one of four screens by the view model's screen value, and draws the three gate
 * screens that come before home: permissions, required update and login. The gates only read
 * view-model flows and call view-model methods; a gate is left when the view model publishes
 * another screen, not through navigation here. GateColumn gives each gate a full-screen gradient
 * column that scrolls, keeps clear of the system bars and centers short content.
 */
package pl.raldavik.driver.ui.screens

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.components.DriverOutlinedButton
import pl.raldavik.driver.ui.components.DriverPrimaryButton
import pl.raldavik.driver.ui.components.DriverSurfaceCard
import pl.raldavik.driver.ui.components.PizzaLoadingInline
import pl.raldavik.driver.ui.theme.DriverButtonRadius
import pl.raldavik.driver.ui.theme.RaldavikError
import pl.raldavik.driver.ui.theme.RaldavikHeroGradient
import pl.raldavik.driver.ui.theme.RaldavikLoginGradient
import pl.raldavik.driver.ui.theme.RaldavikSuccess

/** Shows the screen the view model's gates route to. */
@Composable
fun DriverRoot(vm: DriverViewModel) {
    // Collection pauses while the lifecycle is below STARTED, so the shown screen catches up when
    // the app returns to the foreground.
    val screen by vm.screen.collectAsStateWithLifecycle()
    when (screen) {
        DriverViewModel.Screen.Permissions -> PermissionsScreen(vm)
        DriverViewModel.Screen.UpdateRequired -> UpdateRequiredScreen(vm)
        DriverViewModel.Screen.Login -> LoginScreen(vm)
        DriverViewModel.Screen.Home -> HomeScreen(vm)
    }
}

/** Full-screen gradient column shared by the gate screens. */
@Composable
private fun GateColumn(brush: Brush, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. The gradient is drawn before the system-bar padding, so it
    // fills behind the bars. The scroll comes before the inner padding, so that padding scrolls
    // with the content. The centered spacing centers content that is shorter than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(brush)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

@Composable
private fun PermissionsScreen(vm: DriverViewModel) {
    val status by vm.permStatus.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Every answer, granted or not, re-reads the gate; the view model moves on once it is satisfied.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        vm.refreshGates()
    }
    GateColumn(RaldavikHeroGradient) {
        Text("Uprawnienia", style = MaterialTheme.typography.headlineSmall, color = Color.White)
        DriverSurfaceCard(Modifier.fillMaxWidth()) {
            Text("Aplikacja kierowcy potrzebuje dostępu do lokalizacji i włączonego GPS.")
            PermissionRow("Lokalizacja (dokładna)", status.fineLocation)
            PermissionRow("Lokalizacja w tle", status.backgroundLocation)
            PermissionRow("GPS włączony", status.locationEnabled)
        }
        // Permissions are requested in steps. Fine and coarse location come first, with the
        // notification permission added to the same request on Android 13 and later. Background
        // location follows on its own. Below Android 10 the background button never shows.
        if (!status.fineLocation) {
            DriverPrimaryButton(
                onClick = {
                    val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    if (Build.VERSION.SDK_INT >= 33) perms += Manifest.permission.POST_NOTIFICATIONS
                    launcher.launch(perms.toTypedArray())
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Zezwól na lokalizację") }
        } else if (!status.backgroundLocation && Build.VERSION.SDK_INT >= 29) {
            // Background location can only be asked for once foreground location is granted.
            DriverPrimaryButton(
                onClick = { launcher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Zezwól na lokalizację w tle") }
        }
        // This opens the system settings without a result callback, so the GPS row changes only
        // when the view model publishes a new permStatus.
        if (!status.locationEnabled) {
            DriverOutlinedButton(
                onClick = { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Włącz GPS", color = Color.White) }
        }
    }
}

@Composable
private fun PermissionRow(label: String, ok: Boolean) {
    // Example: a granted permission reads "✓  Lokalizacja (dokładna)" in the success colour, and a
    // missing one shows the cross in the error colour.
    Text(
        "${if (ok) "✓" else "✗"}  $label",
        color = if (ok) RaldavikSuccess else RaldavikError,
        modifier = Modifier.padding(top = 8.dp),
    )
}

@Composable
private fun UpdateRequiredScreen(vm: DriverViewModel) {
    // Each update field is a separate flow, and the card shows only the parts that are currently
    // non-null.
    val manifest by vm.updateManifest.collectAsStateWithLifecycle()
    val message by vm.updateMessage.collectAsStateWithLifecycle()
    val progress by vm.updateDownloadProgress.collectAsStateWithLifecycle()
    val needsPermission by vm.updateNeedsInstallPermission.collectAsStateWithLifecycle()
    val warning by vm.updateCheckWarning.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val busyLabel by vm.busyLabel.collectAsStateWithLifecycle()
    GateColumn(RaldavikHeroGradient) {
        Text("Wymagana aktualizacja", style = MaterialTheme.typography.headlineSmall, color = Color.White)
        DriverSurfaceCard(Modifier.fillMaxWidth()) {
            // A blank versionName falls back to the version code, so code 42 shows "Nowa wersja:
            // v42".
            manifest?.let { m ->
                Text("Nowa wersja: ${m.versionName.ifBlank { "v${m.latestVersionCode}" }}", style = MaterialTheme.typography.titleSmall)
                if (m.releaseNotesPl.isNotBlank()) Text(m.releaseNotesPl)
            }
            message?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
            // Progress is a percentage; dividing by 100 gives the indicator's 0 to 1 range, so 37
            // fills 0.37 of the bar.
            progress?.let { p ->
                LinearProgressIndicator(progress = { p / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
                Text("Pobieranie: $p%", style = MaterialTheme.typography.bodySmall)
            }
            // A warning stays visible until the user confirms it with OK.
            warning?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
                TextButton(onClick = { vm.dismissUpdateCheckWarning() }) { Text("OK") }
            }
        }
        if (busy) PizzaLoadingInline(busyLabel ?: "Proszę czekać…")
        if (needsPermission) {
            DriverPrimaryButton(onClick = { vm.openInstallPermissionSettings() }, modifier = Modifier.fillMaxWidth()) {
                Text("Zezwól na instalację aplikacji")
            }
        }
        // Download is enabled only when a manifest is loaded and nothing is busy; the re-check
        // below needs only that nothing is busy.
        DriverPrimaryButton(
            onClick = { vm.startUpdateDownload() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && manifest != null,
        ) { Text("Pobierz i zainstaluj") }
        DriverOutlinedButton(onClick = { vm.checkUpdatesManual() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text("Sprawdź ponownie", color = Color.White)
        }
    }
}

@Composable
private fun LoginScreen(vm: DriverViewModel) {
    // The code is kept as a MutableState and handed to LoginAnimatedCard, which can both read and
    // change it; it is saveable, so typed text survives recreation.
    val authCode = rememberSaveable { mutableStateOf("") }
    // busy, hint and error stay State objects rather than delegates, so the animated card receives
    // the State itself; this screen reads busy through .value.
    val busy = vm.busy.collectAsStateWithLifecycle()
    val busyLabel by vm.busyLabel.collectAsStateWithLifecycle()
    val hint = vm.loginHint.collectAsStateWithLifecycle()
    val error = vm.loginError.collectAsStateWithLifecycle()
    val smsCodeSent by vm.smsCodeSent.collectAsStateWithLifecycle()
    var phone by rememberSaveable { mutableStateOf("") }
    // Starts hidden and turns visible at once, so the card slides in on first show.
    val cardVisible = remember { MutableTransitionState(false).apply { targetState = true } }
    GateColumn(RaldavikLoginGradient) {
        Text("Logowanie kierowcy", style = MaterialTheme.typography.headlineSmall, color = Color.White)
        // The card fades in while sliding up from a quarter of its own height below its final
        // place.
        AnimatedVisibility(
            visibleState = cardVisible,
            enter = fadeIn() + slideInVertically { it / 4 },
        ) { LoginAnimatedCard(vm, authCode, busy, hint, error) }
        DriverSurfaceCard(Modifier.fillMaxWidth()) {
            // Once the SMS code has been sent, this card shrinks to a single button that returns
            // to the phone-number step.
            if (!smsCodeSent) {
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text("Numer telefonu") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = RoundedCornerShape(DriverButtonRadius),
                )
                // The number is passed exactly as typed; only a blank value keeps the button
                // disabled, and while busy both the field and the button are disabled.
                DriverOutlinedButton(
                    onClick = { vm.requestSmsCode(phone) },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    enabled = !busy.value && phone.isNotBlank(),
                ) { Text("Wyślij kod SMS") }
            } else {
                TextButton(onClick = { vm.resetSmsLoginStep() }) { Text("Zmień numer telefonu") }
            }
        }
        // The loader appears under both cards while busy and falls back to a login label when no
        // busy label is set.
        if (busy.value) PizzaLoadingInline(busyLabel ?: "Logowanie…")
    }
}
