/*
 * Checks that each collection of a flow built on CounterContinuation raises the shared counter by
 * one and emits the key, while only the run with the flag true publishes a progress event;
 * SuspendThrower must throw NullPointerException.
 */
package unnamed

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CounterContinuationTest {

    @Test
    fun eachCollectionCountsAndOnlyNotifyingOnesPublish() = runBlocking {
        val host = PluginContext()
        val counter = IntHolder()
        assertEquals(listOf("key"), flow(CounterContinuation(counter, host, "key", true)).toList())
        assertEquals(1, counter.value)
        flow(CounterContinuation(counter, host, "key", false)).toList()
        assertEquals(2, counter.value)
        // The one event holds the key, its hash code and the count 1 from the first run.
        assertEquals(listOf(ProgressEvent("key", "key".hashCode(), 1)), host.events.published)
    }

    @Test
    fun suspendThrowerThrows() {
        assertThrows(NullPointerException::class.java) { runBlocking { SuspendThrower()() } }
    }
}
