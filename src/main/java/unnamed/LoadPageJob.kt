/*
 * Builds a string preferences key from the path, wraps the context's DataStore data flow in a flow
 * chosen by stage, and stores its first emission, or null if none, in currStage.
 */
package unnamed

import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull

class LoadPageJob(val path: String, val holder: ContextHolder, val currStage: ObjectHolder, val stage: Int) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val key = stringPreferencesKey(path)
    val store = DataStores.forContext(holder.context).dataStore.data()

    val flow = when (stage) {
      0 -> CallSequenceWrapper(store, key, 0)
      1 -> ContextKeyedFlow(store, key, holder)
      2 -> CallSequenceWrapper(store, key, 1)
      else -> CallSequenceWrapper(store, key, 2)
    }

    currStage.value = flow.firstOrNull()
  }
}
