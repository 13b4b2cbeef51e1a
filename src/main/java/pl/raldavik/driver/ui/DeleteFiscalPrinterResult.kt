package pl.raldavik.driver.ui

import pl.raldavik.driver.data.repos.ReposApiClient

/**
 * The call runs synchronously and its result is returned unchanged.
 */
internal fun deleteFiscalPrinterResult(
    viewModel: DriverViewModel,
    token: String,
    accountId: Long,
    printerId: Long
): ReposApiClient.RpcResult = viewModel.api.deletePrinter(token, accountId, printerId)
