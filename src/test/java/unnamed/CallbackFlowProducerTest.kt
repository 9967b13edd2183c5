/*
 * Checks the callback-based flow producer through asFlow. Values sent on the producer's channel
 * reach the collector, and the close callback given to awaitClose runs once the collector stops. A
 * block that returns without awaiting close makes collection fail with an IllegalStateException.
 */
package unnamed

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class CallbackFlowProducerTest {

    /**
     * The block is cast to the untyped two-argument function the producer takes, and the context,
     * capacity and suspending overflow policy are passed as they stand.
     */
    private fun producer(block: suspend (ProducerJob) -> Unit) =
        CoroutineHelpers.asFlow(CallbackFlowProducer(block as Function2<Any?, Any?, Any?>, EmptyCoroutineContext, -3, BufferOverflow.SUSPEND))

    @Test
    fun sentValuesArriveAndCloseRunsWhenCollectorStops() {
        var closed = false
        val flow = producer { scope ->
            for (value in 1..3) scope.channel.send(value)
            // awaitClose keeps the block suspended after the three sends; take(3) cancels
            // collection after the third value, which runs the callback and sets closed.
            suspendCoroutineUninterceptedOrReturn<Any?> { CoroutineUtils.awaitClose(scope, { closed = true }, it) }
        }
        assertEquals(listOf(1, 2, 3), runBlocking { flow.take(3).toList() })
        assertTrue(closed)
    }

    @Test
    fun blockWithoutAwaitCloseFails() {
        val flow = producer { scope -> scope.channel.send(1) }
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { flow.toList() } }
        assertTrue(error.message!!.startsWith("'awaitClose { yourCallbackOrListener.cancel() }' should be used"))
    }
}
