package pl.raldavik.driver.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Resolves the content type of the item at the given list index.
internal class ItemContentTypeAt(private val contentType: Function1<Any, Any?>, private val items: List<Any>) : Lambda<Any?>(
    1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Index must be within items, or get throws; the result is whatever contentType returns.
        return contentType.invoke(items.get(p1))
    }
}
