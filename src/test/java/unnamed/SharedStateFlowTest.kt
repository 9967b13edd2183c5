/*
 * Checks SharedStateFlow as a state holder. Collectors get the current value and then each change,
 * and an equal value set again is not re-sent. compareAndSet changes the value only when the
 * expected value matches. Collector slots grow as subscribers arrive and are freed on cancel.
 */
package unnamed

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedStateFlowTest {

    @Test
    fun collectorReceivesEachDistinctState() = runBlocking {
        val flow = SharedStateFlow(1)
        val seen = Channel<Any?>(Channel.UNLIMITED)
        val job = launch { CoroutineHelpers.asFlow(flow).collect { seen.send(it) } }
        assertEquals(1, seen.receive())
        flow.setState(2)
        assertEquals(2, seen.receive())
        // Setting 2 again is no change, so the next value received is null.
        flow.setState(2)
        flow.setState(null)
        assertNull(seen.receive())
        assertNull(flow.getState())
        flow.setState(3)
        assertEquals(3, seen.receive())
        job.cancel()
        assertTrue(seen.tryReceive().isFailure)
    }

    @Test
    fun compareAndSetNeedsTheCurrentValue() {
        val flow = SharedStateFlow(1)
        assertFalse(flow.compareAndSet(5, 6))
        assertEquals(1, flow.getState())
        assertTrue(flow.compareAndSet(1, 6))
        assertEquals(6, flow.getState())
    }

    @Test
    fun slotsGrowAndAreFreedOnCancel() = runBlocking {
        val flow = SharedStateFlow("a")
        val seen = Channel<Any?>(Channel.UNLIMITED)
        val jobs = List(3) { launch { CoroutineHelpers.asFlow(flow).collect { seen.send(it) } } }
        repeat(3) { assertEquals("a", seen.receive()) }
        assertEquals(3, flow.subscriberCount)
        // Three subscribers leave the slot array at four entries.
        assertEquals(4, flow.slots!!.size)
        flow.setState("b")
        repeat(3) { assertEquals("b", seen.receive()) }
        jobs.forEach { it.cancel() }
        jobs.forEach { it.join() }
        // yield lets the cancelled collectors release their slots before the count is read.
        yield()
        assertEquals(0, flow.subscriberCount)
    }
}
