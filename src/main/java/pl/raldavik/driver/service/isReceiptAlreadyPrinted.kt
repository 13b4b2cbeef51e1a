package pl.raldavik.driver.service

import pl.raldavik.driver.util.FiscalReceiptStateResolver

/**
 * An unresolved state counts as not printed, because null compares unequal to true.
 */
private suspend fun DriverSessionService.isReceiptAlreadyPrinted(
  token: String,
  item: FiscalQueue.Item,
): Boolean = FiscalReceiptStateResolver.resolve(api, token, item)?.alreadyPrinted == true
