package pl.raldavik.driver.service

import pl.raldavik.driver.util.FiscalTotalResolver

/**
 * Returns null when the resolver cannot produce a total for this item.
 */
private suspend fun DriverSessionService.resolveMissingTotal(
  token: String,
  item: FiscalQueue.Item,
): Long? = FiscalTotalResolver.resolveMissingTotal(api, token, item)
