package pl.raldavik.driver.service

/**
 * The socket is marked first, then fiscal is notified; a throw in the first skips the second.
 */
private suspend fun DriverSessionService.markReceiptPrinted(orderId: String) {
  ws.markOrderReceiptPrinted(orderId)
  fiscal.onOrderReceiptPrinted(orderId)
}
