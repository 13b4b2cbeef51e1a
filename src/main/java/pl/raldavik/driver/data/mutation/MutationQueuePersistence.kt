/*
 * Contract to load, save or clear the whole queued-action list.
 */
package pl.raldavik.driver.data.mutation

interface MutationQueuePersistence {
    fun load(): List<MutationAction>
    fun save(actions: List<MutationAction>)
    fun clear()
}
