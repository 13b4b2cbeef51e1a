package pl.raldavik.driver.ui

import kotlinx.serialization.json.JsonObject
import pl.raldavik.driver.data.raldavik.RaldavikApiClient

/**
 * Holds one manual pin's address and coordinates, to be saved under the current staff member.
 */
private class SaveManualPinRequest(
    private val model: DriverViewModel,
    private val address: String,
    private val lat: Double,
    private val lng: Double,
) {
    suspend fun invoke(): RaldavikApiClient.ApiResult<JsonObject> {
        // A non-positive staff id means no author is known.
        val swcId = model.store.staffId.takeIf { it > 0L }?.toString()
        // Sends the author id only when one is known; the name is always sent as stored, even with
        // no id.
        return model.raldavikApi.upsertManualPin(
            address = address,
            lat = lat,
            lng = lng,
            authorSwcId = swcId,
            authorName = model.store.staffName,
        )
    }
}
