/*
 * Runs a callback-style producer block against a ProducerJob, passing the scope and the current
 * continuation, and then checks the job's channel.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class CallbackFlowProducer(
  val producer: Function2<Any?, Any?, Any?>,
  context: CoroutineContext,
  capacity: Int,
  onBufferOverflow: BufferOverflow
) : BufferedFlow(context, capacity, onBufferOverflow) {
  val block: Function2<Any?, Any?, Any?> = producer

  override suspend fun collectTo(scope: ProducerJob) {
    suspendCoroutineUninterceptedOrReturn<Any?> { producer.invoke(scope, it) }
    // A block that returns while the channel still accepts sends fails with IllegalStateException,
    // asking for awaitClose at its end.
    if (!scope.channel.isClosedForSend) {
      error(
        "'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\n" +
          "Otherwise, a callback/listener may leak in case of external cancellation.\n" +
          "See callbackFlow API documentation for the details."
      )
    }
  }

  override fun toString(): String = "block[$producer] -> ${super.toString()}"
}
