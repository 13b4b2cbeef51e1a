package pl.raldavik.driver.service

/**
 * Failures from refreshLists are swallowed, so callers continue even when the refresh throws.
 */
private suspend fun DriverSessionService.refreshListsQuietly() {
  runCatching { refreshLists() }
}
