package pl.raldavik.driver.service

import pl.raldavik.driver.data.model.FiscalProgress

/**
 * A null progress is published as is, clearing any previous fiscal progress.
 */
private suspend fun DriverSessionService.publishFiscalProgress(progress: FiscalProgress?) {
  publish { it.copy(fiscalProgress = progress) }
}
