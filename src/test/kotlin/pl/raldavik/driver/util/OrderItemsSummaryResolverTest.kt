/*
 * Checks the short item summary, which groups pizzas by size, against the detail lines, which keep
 * product names, and how set parts and selected jobs add up.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import pl.raldavik.driver.data.model.DeliveryJobUi

class OrderItemsSummaryResolverTest {
    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject

    private val order = obj(
        """{"items":[
          {"name":"Pizza Margherita","quantity":1,"parameters":[{"choice":{"name":"Mała"}}]},
          {"name":"Pizza Pepperoni","quantity":2,"parameters":[{"choice":{"name":"Duża"}}]},
          {"name":"Pizza Hawaii","parameters":[{"choice":{"name":"50 cm"}}]},
          {"name":"Ser","quantity":0.29},
          {"name":"Cola","quantity":1,"deletedAt":"2025-01-01"},
          {"name":"Dostawa","quantity":1}]}""",
    )

    @Test
    fun summaryGroupsPizzaBySizeAndDetailKeepsNames() {
        val job = obj("""{"order":$order}""")
        // Pepperoni's 2 and Hawaii's 50 cm with no quantity, taken as 1, add up under Duża to 3;
        // cheese keeps 0.29 written with a comma; the deleted cola and the delivery line are
        // dropped.
        assertEquals(listOf("PIZZA Mała x1", "PIZZA Duża x3", "Ser x0,29"), OrderItemsSummaryResolver.resolveLines(job))
        assertEquals(
            listOf("Pizza Margherita x1", "Pizza Pepperoni x2", "Pizza Hawaii x1", "Ser x0,29"),
            OrderItemsSummaryResolver.resolveDetailLines(job),
        )
        val smallOnly = obj("""{"items":[{"name":"Pizza","parameters":[{"choice":{"name":"Mała"}}]}]}""")
        // A lone small pizza needs no prefetch of order items.
        assertFalse(OrderItemsRichness.needsOrderItemsPrefetch(smallOnly, null))
    }

    @Test
    fun partsAcrossCategoriesSplitTheQuantityAndSelectionsMerge() {
        val halves = obj(
            """{"items":[{"name":"Zestaw","quantity":2,"description":{"productParts":[
              {"category":"PIZZA","variant":{"name":"Duża"}},{"category":{"name":"NAPOJE"}}]}}]}""",
        )
        // Quantity 2 over two parts gives 1 each; the category may be a string or an object's
        // name, and the variant name gives the size.
        assertEquals(listOf("PIZZA Duża x1", "NAPOJE x1"), OrderItemsSummaryResolver.resolveLines(halves))

        fun selected(vararg lines: String) =
            DeliveryJobUi("j", "New", "Prosta 1", null, tripId = null, paymentHint = null, isFinished = false, productSummaryLines = lines.toList())
        // Equal lines across jobs add up, 1 + 2 giving Duża x3.
        assertEquals(
            listOf("PIZZA Duża x3", "Ser x0,29"),
            SelectedJobsCategorySummary.aggregate(listOf(selected("PIZZA Duża x1", "Ser x0,29"), selected("PIZZA Duża x2"))),
        )
    }
}
