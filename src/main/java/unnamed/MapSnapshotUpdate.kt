/*
 * Applies a suspending transform to MutablePreferences in one of two ways. Variant 0 returns the
 * transform's own result after setting its flag, while other variants hand the transform a
 * LinkedHashMap-backed copy and return that copy, discarding whatever the transform returns.
 */
package unnamed

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class MapSnapshotUpdate(val transform: Function2<Any?, Any?, Any?>, val variant: Int) : suspend (MutablePreferences) -> MutablePreferences {
  override suspend fun invoke(value: MutablePreferences): MutablePreferences {
    if (variant == 0) {
      val result = suspendCoroutineUninterceptedOrReturn<Any?> { transform.invoke(value, it) } as MutablePreferences
      // Marks the returned snapshot as frozen
      (result.frozen.value as AtomicBoolean).set(true)
      return result
    }

    // The transform works on a copy of the current entries
    val copy = MutablePreferences(LinkedHashMap(value.asMap()), false)
    suspendCoroutineUninterceptedOrReturn<Any?> { transform.invoke(copy, it) }
    return copy
  }
}
