package pl.raldavik.driver.util

data class ConnectionGateUi(
    val blocksWork: Boolean,
    val mode: ConnectionGateMode,
    val title: String,
    val message: String,
    val showRetry: Boolean,
    val showSpinner: Boolean,
    /** Whether the gate is drawn over the full-screen hero background. */
    val useHeroBackground: Boolean = false,
)
