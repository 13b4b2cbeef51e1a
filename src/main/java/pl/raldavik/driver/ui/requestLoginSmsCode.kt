package pl.raldavik.driver.ui

import pl.raldavik.driver.data.repos.ReposApiClient

internal suspend fun requestLoginSmsCode(model: DriverViewModel, phone: String): ReposApiClient.RpcResult {
    // The phone number is trimmed before the login SMS request.
    return model.api.requestLoginSms(phone.trim())
}
