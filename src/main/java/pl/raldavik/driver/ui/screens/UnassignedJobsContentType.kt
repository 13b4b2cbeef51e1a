package pl.raldavik.driver.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import pl.raldavik.driver.data.model.DeliveryJobUi

class UnassignedJobsContentType(private val contentType: Function1<DeliveryJobUi, Any?>, private val items: List<DeliveryJobUi>) : Lambda<Any?>(1), Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        // Maps a list position to the caller's content type, so items of the same type can reuse
        // compositions.
        return contentType.invoke(items[index])
    }
}
