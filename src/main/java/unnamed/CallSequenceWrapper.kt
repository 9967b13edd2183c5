/*
 * Collecting this flow collects the upstream through a KeyCollector built from the downstream
 * collector, the key and a mode derived from the variant.
 */
package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CallSequenceWrapper(val upstream: Flow<Any?>, val key: Preferences.Key<*>, val variant: Int) : Flow<Any?> {
  override suspend fun collect(collector: FlowCollector<Any?>) {
    // Every variant past 2 collects as variant 3
    val mode = when (variant) {
      0, 1, 2 -> variant
      else -> 3
    }

    upstream.collect(KeyCollector(collector, key, mode))
  }
}
