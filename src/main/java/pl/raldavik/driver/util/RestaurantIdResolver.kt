/*
 * Finds a restaurant id in a job by checking the job itself, then deliveryRef, order and each
 * object in orders, in that order, and returns the first match.
 */
package pl.raldavik.driver.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object RestaurantIdResolver {

    fun resolve(job: JsonObject): Long? {
        val candidates = buildList {
            add(job)
            (job["deliveryRef"] as? JsonObject)?.let(::add)
            (job["order"] as? JsonObject)?.let(::add)
            (job["orders"] as? JsonArray)?.forEach { el ->
                (el as? JsonObject)?.let(::add)
            }
        }
        // Within each candidate, restaurantId beats restaurant_id, which beats restaurant.id; a
        // match on the job outranks any nested one.
        for (obj in candidates) {
            longField(obj, "restaurantId")?.let { return it }
            longField(obj, "restaurant_id")?.let { return it }
            (obj["restaurant"] as? JsonObject)?.let { r ->
                longField(r, "id")?.let { return it }
            }
        }
        return null
    }

    private fun longField(json: JsonObject, key: String): Long? {
        val prim = json[key] as? JsonPrimitive ?: return null
        // Parsing the content accepts both 42 and "42"; a fractional value such as 42.5 gives
        // null.
        return prim.contentOrNull?.toLongOrNull() ?: prim.longOrNull
    }
}
