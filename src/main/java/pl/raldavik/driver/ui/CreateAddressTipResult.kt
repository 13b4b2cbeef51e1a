package pl.raldavik.driver.ui

import kotlinx.serialization.json.JsonObject

import pl.raldavik.driver.data.raldavik.RaldavikApiClient

/**
 * The staff id is sent as a string, and the staff name comes from the store, not the caller.
 */
internal fun createAddressTipResult(
    viewModel: DriverViewModel,
    address: String,
    text: String,
    staffId: Long,
    phone: String,
    restaurantId: Long?
): RaldavikApiClient.ApiResult<JsonObject> = viewModel.raldavikApi.createTip(
        address,
        text,
        staffId.toString(),
        viewModel.store.staffName,
        phone,
        restaurantId
    )
