/*
 * Turns JSON messages about print jobs into PrintJobEvent lists, keeping only jobs whose status
 * text marks them finished or failed. fromLiveUpdate searches the whole object tree for job-like
 * objects, while fromRpcBody looks only in fixed array slots ("printJobs", "jobs", "contents",
 * "result"). Both pass each candidate to parseJob, which needs an order id from extractOrderId and
 * drops jobs in any other status. Calls share no state.
 */
package pl.raldavik.driver.data.fiscal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

internal object PrintJobEventParser {

    fun fromLiveUpdate(obj: JsonObject): List<PrintJobEvent> {
        val out = mutableListOf<PrintJobEvent>()
        collectJobObjects(obj).forEach { job ->
            parseJob(job)?.let { out += it }
        }
        return out
    }

    fun fromRpcBody(body: JsonElement?): List<PrintJobEvent> {
        val root = body as? JsonObject ?: return emptyList()
        val out = mutableListOf<PrintJobEvent>()
        collectJobArrays(root).forEach { arr ->
            arr.forEach { el ->
                val job = el as? JsonObject ?: return@forEach
                parseJob(job)?.let { out += it }
            }
        }
        return out
    }

    fun extractOrderId(job: JsonObject): String? {
        // The order id is looked up first in job.contents, then job, then the outer object, with
        // the numeric form tried before the string at each level;
        // {"job":{"contents":{"orderId":42}}} gives "42".
        val payload = (job["job"] as? JsonObject) ?: job
        val contents = payload["contents"] as? JsonObject ?: payload
        return longField(contents, "orderId")?.toString()
            ?: stringField(contents, "orderId")
            ?: longField(job, "orderId")?.toString()
            ?: stringField(job, "orderId")
    }

    private fun parseJob(job: JsonObject): PrintJobEvent? {
        val orderId = extractOrderId(job) ?: return null
        // A "status" holding an object is not a primitive, so it falls through to "state" and then
        // to status.tag.
        val status = stringField(job, "status")
            ?: stringField(job, "state")
            ?: ((job["status"] as? JsonObject)?.let { stringField(it, "tag") })
            ?: stringField(job, "tag")
        val statusNorm = status?.lowercase().orEmpty()
        // Matching is by lowercase substring. "PRINT_FAILED" counts as failed, and
        // "completed_with_error" matches both sets but gives success = false because failure wins.
        val isCompleted = statusNorm.contains("done") ||
            statusNorm.contains("success") ||
            statusNorm.contains("finished") ||
            statusNorm.contains("printed") ||
            statusNorm.contains("complete")
        val isFailed = statusNorm.contains("fail") || statusNorm.contains("error") || statusNorm.contains("cancel")
        // A missing status or one like "pending" yields no event.
        if (!isCompleted && !isFailed) return null
        return PrintJobEvent(
            orderId = orderId,
            success = isCompleted && !isFailed,
            message = status,
        )
    }

    private fun collectJobObjects(root: JsonObject): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        fun walk(element: JsonElement?) {
            when (element) {
                is JsonObject -> {
                    // && binds tighter than ||, so an object counts if it has an order id and a
                    // string status, or if it holds a "job" object. The identity check skips an
                    // instance met again on a later walk.
                    if ((extractOrderId(element) != null && stringField(element, "status") != null ||
                            (element["job"] as? JsonObject) != null) &&
                        out.none { it === element }
                    ) {
                        out += element
                    }
                    // Walking goes on inside kept objects, so a wrapper and a job nested in it can
                    // both be collected.
                    element.values.forEach { walk(it) }
                }
                is JsonArray -> element.forEach { walk(it) }
                else -> {}
            }
        }
        walk(root["update"])
        walk(root["value"])
        walk(root["printJobs"])
        // The whole root is walked after its subtrees; a job under "update", "value" or
        // "printJobs" is met again there but kept only once.
        walk(root)
        return out
    }

    private fun collectJobArrays(root: JsonObject): List<JsonArray> {
        val out = mutableListOf<JsonArray>()
        fun addArray(el: JsonElement?) {
            // Empty arrays are skipped.
            if (el is JsonArray && el.isNotEmpty()) out += el
        }
        fun walkObject(obj: JsonObject?) {
            if (obj == null) return
            addArray(obj["printJobs"])
            addArray(obj["jobs"])
            when (val contents = obj["contents"]) {
                is JsonObject -> walkObject(contents)
                is JsonArray -> addArray(contents)
                else -> {}
            }
        }
        walkObject(root)
        // "result" is searched after the root, so arrays found in both places are all returned,
        // root first.
        when (val result = root["result"]) {
            is JsonObject -> walkObject(result)
            is JsonArray -> addArray(result)
            else -> {}
        }
        return out
    }

    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    private fun longField(obj: JsonObject, key: String): Long? {
        val prim = obj[key] as? JsonPrimitive ?: return null
        // Quoted and unquoted integers are both read, and a value such as "12.5" gives null.
        return prim.contentOrNull?.toLongOrNull() ?: prim.longOrNull
    }
}
