/*
 * Performs one of two store operations, chosen by the constructor used. The holder form fills the
 * holders with the stored data and version, falling back to a write on CorruptionException. The
 * transform form runs the transform on the current DataValue in the given context and returns its
 * result, writing it only if it differs.
 */
package unnamed

import androidx.datastore.core.CorruptionException
import kotlin.coroutines.CoroutineContext

class DataStoreUpdate private constructor(
  val variant: Int,
  val first: Any?,
  val store: DataStoreImpl,
  val second: Any?
) : suspend () -> Any? {
  constructor(valueRef: ObjectHolder, store: DataStoreImpl, versionRef: IntHolder) : this(0, valueRef, store, versionRef)

  constructor(store: DataStoreImpl, context: CoroutineContext, transform: Function2<Any?, Any?, Any?>) : this(1, context, store, transform)

  override suspend fun invoke(): Any? {
    if (variant == 0) {
      val valueRef = first as ObjectHolder
      val versionRef = second as IntHolder
      try {
        valueRef.value = store.readData()
        versionRef.value = store.coordinator.currentVersion()
      } catch (e: CorruptionException) {
        // Writes back the value held in the reference and keeps the returned version
        versionRef.value = store.writeData(valueRef.value, true)
      }
      return Unit
    }

    val current = DataStoreImpl.readDataOrHandleCorruption(store, true) as DataValue
    val updated = CoroutineHelpers.withContext(first as CoroutineContext, TransformLambda(second as Function2<Any?, Any?, Any?>, current, null, 4))

    // A hash differing from the one recorded at read time means the value was mutated in place.
    check((current.value?.hashCode() ?: 0) == current.hash) {
      "Data in DataStore was mutated but DataStore is only compatible with Immutable types."
    }

    if (current.value != updated) {
      store.writeData(updated, true)
    }
    return updated
  }
}
