package pl.raldavik.driver.util

/**
 * Urgency levels that DeliveryTimeLabels derives from the time left before delivery.
 */
enum class DeliveryUrgency {
    None,
    Soon,
    Late,
}
