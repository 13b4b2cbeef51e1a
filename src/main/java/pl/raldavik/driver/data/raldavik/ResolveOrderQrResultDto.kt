package pl.raldavik.driver.data.raldavik

import kotlinx.serialization.Serializable

/**
 * Result of resolving a single order QR code.
 */
@Serializable
data class ResolveOrderQrResultDto(
    val code: String = "",
    val uuid: String? = null,
    val orderId: Long? = null,
    val shortId: String? = null,
    val ok: Boolean = false,
    val error: String? = null,
)
