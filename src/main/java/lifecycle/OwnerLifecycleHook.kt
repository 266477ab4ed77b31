/*
 * Contract for attaching an owner through a suspend call and detaching it synchronously.
 */
package lifecycle

interface OwnerLifecycleHook {
    suspend fun attachOwner(owner: Any)
    fun detachOwner(owner: Any)
}
