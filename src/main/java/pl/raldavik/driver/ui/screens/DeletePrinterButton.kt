/*
 * Renders a text button that asks the view model to delete the configured fiscal printer by its id
 * and then hides the delete dialog by setting the shared showDeleteDialog state to false.
 */
package pl.raldavik.driver.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pl.raldavik.driver.data.fiscal.FiscalPrinterUi
import pl.raldavik.driver.ui.DriverViewModel

@Composable
internal fun DeletePrinterButton(
    vm: DriverViewModel,
    configuredPrinter: FiscalPrinterUi,
    showDeleteDialog: MutableState<Boolean>,
) {
    // The lambda is rebuilt only when vm or configuredPrinter changes, so a click always deletes
    // the printer currently shown.
    val onClick = remember(vm, configuredPrinter) {
        {
            vm.deleteFiscalPrinter(configuredPrinter.id)
            showDeleteDialog.value = false
        }
    }

    TextButton(
        onClick = onClick,
    ) {
        Text("Zapomnij drukarkę")
    }
}
