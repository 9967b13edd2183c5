package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class CallbackFlowProducer(
  val producer: c9,
  context: fc,
  capacity: Int,
  onBufferOverflow: y7
) : d9(context, capacity, onBufferOverflow) {
  val block: c9 = producer

  override suspend fun a(scope: m00) {
    suspendCoroutineUninterceptedOrReturn<Any?> { producer.e(scope, it) }
    // Finishing the block without awaitClose is an error, because a registered callback or
    // listener could then outlive cancellation.
    if (!scope.l.s()) {
      error(
        "'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\n" +
          "Otherwise, a callback/listener may leak in case of external cancellation.\n" +
          "See callbackFlow API documentation for the details."
      )
    }
  }

  override fun toString(): String = "block[$producer] -> ${super.toString()}"
}
