/*
 * Pairs a stage key with its human-readable title string.
 */
package pl.raldavik.driver.ui.screens

internal data class FiscalDebugStage(
    val key: String,
    val title: String,
)
