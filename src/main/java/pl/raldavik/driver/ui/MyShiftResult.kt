package pl.raldavik.driver.ui

import pl.raldavik.driver.data.raldavik.DriverMyShiftDto
import pl.raldavik.driver.data.raldavik.RaldavikApiClient

/**
 * The numeric staff id is converted to a string for the API call.
 */
internal fun myShiftResult(
    viewModel: DriverViewModel,
    staffId: Long
): RaldavikApiClient.ApiResult<DriverMyShiftDto> = viewModel.raldavikApi.getMyShift(staffId.toString())
