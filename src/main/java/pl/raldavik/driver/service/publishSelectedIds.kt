package pl.raldavik.driver.service

/**
 * Replaces the whole selection with ids; an empty set clears it.
 */
private suspend fun DriverSessionService.publishSelectedIds(ids: Set<String>) {
  publish { it.copy(selectedOrders = ids) }
}
