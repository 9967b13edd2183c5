package unnamed

import android.app.Activity
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

/** Shares from activity; the share Intent is built on dispatcher. */
class ShareHelper(@JvmField val activity: Activity, @JvmField val dispatcher: CoroutineContext) {

    /** Shares the extras; a failure is logged through the request and ends its state. */
    fun share(scope: CoroutineScope, request: ShareRequest, extras: Map<*, *>): Job =
        CoroutineHelpers.launch(scope, CollectTask(this, request, extras, null))

    companion object {
        // The chooser has no title. startActivity can throw here; the launched share task, not
        // this method, reports the failure through the request and ends its state.
        fun startShare(helper: ShareHelper, intent: Intent) {
            helper.activity.startActivity(Intent.createChooser(intent, null))
        }
    }
}

class ShareRequest(@JvmField val logger: Logger, @JvmField val operation: FlowOperator)

class ShareState {
    /**
     * Set when a share fails. That failure also clears pending.
     */
    @JvmField
    val finished = AtomicBoolean()
    @Volatile
    @JvmField
    var pending: Any? = null
}

class Logger {
    /**
     * The message may be null; Log.e still writes the throwable's stack trace.
     */
    fun error(tag: String, message: String?, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
