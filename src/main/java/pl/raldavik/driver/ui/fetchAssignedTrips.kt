/*
 * Returns the model's api result for trips assigned under the token, unchanged.
 */
package pl.raldavik.driver.ui

import pl.raldavik.driver.data.repos.ReposApiClient

internal suspend fun fetchAssignedTrips(model: DriverViewModel, token: String): ReposApiClient.RpcResult {
    return model.api.getAssignedTrips(token)
}
