package pl.raldavik.driver.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Resolves the key of the item at the given list index.
internal class ItemKeyAt(private val key: Function1<Any, Any?>, private val items: List<Any>) : Lambda<Any?>(
    1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Throws IndexOutOfBoundsException when the index lies outside items; indices must come
        // from this list.
        return key.invoke(items.get(p1))
    }
}
