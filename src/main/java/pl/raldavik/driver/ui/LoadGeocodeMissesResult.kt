package pl.raldavik.driver.ui

import pl.raldavik.driver.data.raldavik.GeocodeCacheListResponse
import pl.raldavik.driver.data.raldavik.RaldavikApiClient

/**
 * Pages are fixed at 20 entries; an empty search query is sent as null, meaning no filter.
 */
internal fun loadGeocodeMissesResult(
    viewModel: DriverViewModel,
    page: Int
): RaldavikApiClient.ApiResult<GeocodeCacheListResponse> = viewModel.raldavikApi.listGeocodeMisses(
        page = page,
        limit = 20,
        search = viewModel.geocodeSearchQuery.takeIf { it.isNotEmpty() }
    )
