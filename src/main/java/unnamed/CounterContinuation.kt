/*
 * Increments the host state's shared counter, stores the new value in the holder, emits the key to
 * the collector, then optionally publishes a progress event carrying that count.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class CounterContinuation(
  private val counter: IntHolder,
  private val host: PluginContext,
  private val key: Any?,
  private val notifyOnComplete: Boolean,
) : suspend (FlowCollector<Any?>) -> Unit {

  override suspend fun invoke(collector: FlowCollector<Any?>) {
    val state = host.currentState()
    val batch = state.data.counter.incrementAndGet()
    counter.value = batch
    collector.emit(key)
    if (notifyOnComplete) {
      host.events.publish(ProgressEvent(key, key.hashCode(), counter.value))
    }
  }
}
