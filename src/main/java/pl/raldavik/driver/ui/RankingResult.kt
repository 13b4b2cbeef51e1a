package pl.raldavik.driver.ui

import pl.raldavik.driver.data.raldavik.DriverRankingDto
import pl.raldavik.driver.data.raldavik.RaldavikApiClient

/**
 * Fetches the ranking with no arguments.
 */
internal fun rankingResult(viewModel: DriverViewModel): RaldavikApiClient.ApiResult<DriverRankingDto> = viewModel.raldavikApi.getRanking()
