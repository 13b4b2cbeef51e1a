/*
 * Lays out the auth-code login form: a numeric field that writes cleaned-up input into authCode, a
 * button that sends the current code to the view model, and optional hint and error texts. While
 * busy is true, both the field and the button are disabled.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import pl.raldavik.driver.ui.DriverViewModel
import pl.raldavik.driver.ui.components.DriverPrimaryButton
import pl.raldavik.driver.ui.theme.DriverButtonRadius
import pl.raldavik.driver.ui.theme.RaldavikDark

/** Formularz wpisywania kodu z panelu. */
@Composable
internal fun LoginFormColumn(
    vm: DriverViewModel,
    authCode: MutableState<String>,
    busy: State<Boolean>,
    hint: State<String?>,
    error: State<String?>,
) {
        val s = authCode.value
        // The filter runs before take, so spaces never count toward the limit: pasting "123 456
        // 789" stores "123456789", and "1234567890" is cut to "123456789".
        OutlinedTextField(
            value = s,
            onValueChange = {
                // Only digits, at most 9 of them
                authCode.value = it.filter { ch -> ch.isDigit() }.take(9)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            textStyle = MaterialTheme.typography.titleMedium.copy(
                color = RaldavikDark,
                fontWeight = FontWeight.SemiBold,
            ),
            label = { Text("Kod z panelu (np. 123 456 789)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(DriverButtonRadius),
        )
        Spacer(Modifier.height(16.dp))
        // The lambda is keyed only on vm, but it reads authCode.value at click time, so it sends
        // the latest typed code without being rebuilt.
        val onClick = remember(vm) {
            { vm.loginWithAuthCode(authCode.value) }
        }
        // The button also needs at least one digit, so an empty field keeps it disabled; a code
        // shorter than nine digits can still be submitted.
        DriverPrimaryButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && authCode.value.length > 0,
        ) { Text("Zaloguj w apce") }
        // Each message shows only when it is non-null, with a 12 dp gap above it; if both are set,
        // the hint appears above the error.
        hint.value?.let { h ->
            Spacer(Modifier.height(12.dp))
            Text(h, color = MaterialTheme.colorScheme.primary)
        }
        error.value?.let { e ->
            Spacer(Modifier.height(12.dp))
            Text(e, color = MaterialTheme.colorScheme.error)
        }
}
