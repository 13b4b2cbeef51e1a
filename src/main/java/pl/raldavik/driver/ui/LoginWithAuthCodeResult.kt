package pl.raldavik.driver.ui

import pl.raldavik.driver.data.repos.ReposApiClient

/**
 * Exchanges an auth code and device name for a login result.
 */
internal fun loginWithAuthCodeResult(
    viewModel: DriverViewModel,
    code: String,
    deviceName: String
): ReposApiClient.RpcResult = viewModel.api.loginWithAuthCode(code, deviceName)
