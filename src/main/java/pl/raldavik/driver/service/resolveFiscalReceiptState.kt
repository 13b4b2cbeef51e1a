package pl.raldavik.driver.service

import pl.raldavik.driver.util.FiscalReceiptState
import pl.raldavik.driver.util.FiscalReceiptStateResolver

/**
 * Null means the receipt state could not be resolved, which is not the same as not printed.
 */
private suspend fun DriverSessionService.resolveFiscalReceiptState(
  token: String,
  item: FiscalQueue.Item,
): FiscalReceiptState? = FiscalReceiptStateResolver.resolve(api, token, item)
