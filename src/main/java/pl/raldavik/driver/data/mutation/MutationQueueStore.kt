/*
 * Keeps the action queue as one JSON string in private SharedPreferences. Save replaces the whole
 * string, load decodes it, and a failed decode wipes it.
 */
package pl.raldavik.driver.data.mutation

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class MutationQueueStore(context: Context) : MutationQueuePersistence {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val json: Json = MutationQueueStore.actionJson()

    override fun load(): List<MutationAction> {
        // A missing key means nothing was saved yet, so an empty queue is returned without
        // decoding.
        val raw = prefs.getString(KEY_QUEUE, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(MutationAction.serializer()), raw)
        }.getOrElse { e ->
            Log.w(TAG, "Failed to load mutation queue — clearing", e)
            // Removing the unreadable value stops every later load from failing on the same data.
            clear()
            emptyList()
        }
    }

    override fun save(actions: List<MutationAction>) {
        val raw = json.encodeToString(ListSerializer(MutationAction.serializer()), actions)
        // commit writes synchronously, so the queue is persisted before save returns.
        prefs.edit().putString(KEY_QUEUE, raw).commit()
    }

    override fun clear() {
        prefs.edit().remove(KEY_QUEUE).commit()
    }

    companion object {
        private const val PREFS = "raldavik_driver_mutation_queue"
        private const val KEY_QUEUE = "queue_json"
        private const val TAG = "MutationQueueStore"

        /**
         * Decoding skips unknown keys, encoding writes defaults, and the subtype name is stored
         * under "type".
         */
        fun actionJson(): Json =
            Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
                classDiscriminator = "type"
            }
    }
}
