package pl.raldavik.driver.ui

import pl.raldavik.driver.data.raldavik.ResolveOrderQrResponse
import pl.raldavik.driver.data.raldavik.RaldavikApiClient

internal suspend fun resolveOrderQrEnriched(model: DriverViewModel, raw: String): RaldavikApiClient.ApiResult<ResolveOrderQrResponse> {
    // The scanned text is trimmed and sent as a single-element list, so stray whitespace never
    // reaches the resolver.
    val payloads = listOf(raw.trim())
    return model.raldavikApi.resolveOrderQr(payloads)
}
