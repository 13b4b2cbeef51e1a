/*
 * Wraps a batch of driver error events in one kotlinx-serializable object.
 */
package pl.raldavik.driver.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DriverErrorIngestPayload(
    val events: List<DriverErrorEvent>,
)
