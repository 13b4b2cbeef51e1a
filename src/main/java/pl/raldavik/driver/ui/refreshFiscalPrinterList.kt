package pl.raldavik.driver.ui

import pl.raldavik.driver.data.fiscal.FiscalPrinterMapper
import pl.raldavik.driver.service.DriverSessionService

internal suspend fun refreshFiscalPrinterList(
    model: DriverViewModel,
    showBusy: Boolean,
    token: String,
    allowAutoPick: Boolean,
    allowAutoRegister: Boolean,
) {
    if (showBusy) {
        model._busy.value = true
        model._busyLabel.value = "Odświeżanie listy drukarek…"
    }
    model.resolveStaffInfo()
    val printers = model.loadPrintersFromRpc(token)
    // With no session service running, the snapshot is empty and only RPC printers are merged.
    val snapshot = DriverSessionService.getInstance()?.snapshotPrinters().orEmpty()
    val merged = FiscalPrinterMapper.mergeLists(printers, snapshot)
    model._fiscalPrinters.value = merged
    model.reconcileCachedPrinter(merged)
    if (allowAutoPick && !model.store.fiscalPrinterManual) {
        model.applyAutoPickIfNeeded(merged)
    }
    var setupMsg: String? = null
    // A non-positive id means no printer is chosen; session resolution runs first, and
    // auto-registration at the saved IP only if that still leaves none.
    if (model.store.fiscalPrinterId <= 0) {
        setupMsg = model.resolveFiscalPrinterForSession(token)
        if (model.store.fiscalPrinterId <= 0 && allowAutoRegister) {
            // A null result from auto-registration keeps the message from session resolution.
            setupMsg = model.tryAutoRegisterFiscalPrinterAtSavedIp(token) ?: setupMsg
        }
    }
    // The busy flag is cleared only when this call set it, so a caller's own busy state is left
    // alone.
    if (showBusy) {
        model._busy.value = false
        model._busyLabel.value = null
    }
    model.updateFiscalSetupMessage(setupMsg)
}
