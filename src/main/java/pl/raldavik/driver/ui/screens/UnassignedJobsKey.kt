package pl.raldavik.driver.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import pl.raldavik.driver.data.model.DeliveryJobUi

class UnassignedJobsKey(private val key: Function1<DeliveryJobUi, Any>, private val items: List<DeliveryJobUi>) : Lambda<Any>(1), Function1<Int, Any> {
    public override fun invoke(index: Int): Any {
        // Maps a list position to the caller's key for that job, keeping item identity stable when
        // jobs move.
        return key.invoke(items[index])
    }
}
