package pl.raldavik.driver.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, so no item gets a key.
 */
internal object DefaultItemKey : Lambda<Unit?>(1), Function1<Any, Unit?> {
    override fun invoke(p1: Any): Unit? {
        return null
    }
}
