package pl.raldavik.driver.service

import pl.raldavik.driver.data.mutation.MutationAction

/**
 * affectedIds is ignored; every mutation triggers a full republish with overlay.
 */
private suspend fun DriverSessionService.republishOnMutation(
  affectedIds: List<MutationAction>,
) {
  republishWithOverlay()
}
