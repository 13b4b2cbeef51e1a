/*
 * Runs the given suspending mutation with the token and staff id, returning its result as is.
 */
package pl.raldavik.driver.ui

import pl.raldavik.driver.data.repos.ReposApiClient

internal suspend fun invokeMutation(
    block: suspend (String, Long) -> ReposApiClient.RpcResult,
    token: String,
    staffId: Long,
): ReposApiClient.RpcResult {
    return block(token, staffId)
}
