/*
 * Serializable ranking report for a period, with an optional stats timestamp and its entries.
 */
package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so decoding tolerates JSON that omits it.
 */
@Serializable
data class DriverRankingDto(
    val yearMonth: String = "",
    val from: String = "",
    val to: String = "",
    val statsAsOf: String? = null,
    val entries: List<DriverRankingEntryDto> = emptyList(),
)
