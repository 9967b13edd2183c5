/*
 * Runs ShareHelper.share under Robolectric and inspects the started activity. A successful share
 * starts a chooser wrapping an ACTION_SEND intent with the text and leaves the state unfinished;
 * when the start fails, the state is finished, its pending value cleared and the error logged
 * under the tag Share failed.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ShareHelperTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * pending starts non-null so the failure test can see it cleared.
     */
    private val state = ShareState().apply { pending = "request" }

    private fun share() = runBlocking {
        val request = ShareRequest(Logger(), FlowOperator(state, null, 0, false))
        ShareHelper(activity, Dispatchers.Default).share(this, request, mapOf(Intent.EXTRA_TEXT to "hello")).join()
    }

    @Test
    fun textIsSharedThroughAChooser() {
        share()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT))
        assertFalse(state.finished.get())
    }

    @Test
    fun failedStartEndsTheStateAndIsLogged() {
        // Starting an activity with no matching handler now throws, forcing the failure path.
        shadowOf(activity.application).checkActivities(true)
        share()
        assertTrue(state.finished.get())
        assertNull(state.pending)
        assertTrue(ShadowLog.getLogsForTag("Share failed").isNotEmpty())
    }
}
