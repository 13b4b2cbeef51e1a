package pl.raldavik.driver.ui

import pl.raldavik.driver.data.repos.ReposApiClient

/**
 * Lists the printers of one account using the given token.
 */
internal fun loadPrintersResult(
    viewModel: DriverViewModel,
    token: String,
    accountId: Long
): ReposApiClient.RpcResult = viewModel.api.getPrintersForAccount(token, accountId)
