/*
 * Checks that layoutChanges registers a listener with the backend, turns each layout reported for
 * the activity into a flow value, and removes the listener once the collector stops after two
 * values.
 */
package unnamed

import android.app.Activity
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutTrackerTest {

    @Test
    fun reportedLayoutsArriveUntilTheCollectorStops() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val backend = StubLayoutBackend()
        val layouts = async { LayoutTracker(backend).layoutChanges(activity).take(2).toList() }
        // A report sent before the listener is added reaches nobody, so the test yields until the
        // backend holds one.
        while (backend.listeners.isEmpty()) yield()
        backend.report(activity, "folded")
        backend.report(activity, "flat")
        assertEquals(listOf("folded", "flat"), layouts.await())
        assertTrue(backend.listeners.isEmpty())
    }
}
