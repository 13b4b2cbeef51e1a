package pl.raldavik.driver.ui

import pl.raldavik.driver.data.raldavik.GeocodeResolveResponse
import pl.raldavik.driver.data.raldavik.RaldavikApiClient

internal suspend fun resolveGeocodeAddresses(
    model: DriverViewModel,
    addresses: List<String>,
): RaldavikApiClient.ApiResult<GeocodeResolveResponse> {
    // Addresses are forwarded as given, with no trimming or deduplication.
    return model.raldavikApi.resolveGeocodeAddresses(addresses)
}
