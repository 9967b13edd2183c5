package unnamed

import android.app.Activity
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlin.coroutines.EmptyCoroutineContext

/** Tracks the window layouts of an activity that backend reports. */
class LayoutTracker(@JvmField val backend: LayoutBackend) {

    fun layoutChanges(activity: Activity): kotlinx.coroutines.flow.Flow<Any?> = CoroutineHelpers.asFlow(
        CallbackFlowProducer(CollectTask(this, activity, null, 4), EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND)
    )
}

/** The device's window layouts, reported to the listeners of each activity. */
interface LayoutBackend {
    fun addListener(activity: Activity, executor: Executor, listener: Consumer<Any?>)

    fun removeListener(listener: Consumer<Any?>)
}

/** Label 1: sends each layout to the producer. */
class ChannelConsumer(@JvmField val label: Int, @JvmField val producer: ProducerJob) : Consumer<Any?> {
    override fun accept(value: Any?) {
        // trySend never blocks the backend's thread; a layout is not sent when the buffer is full
        // or the channel is closed.
        producer.channel.trySend(value)
    }
}

class DirectExecutor : Executor {
    /**
     * Runs the listener on the thread that reports the layout.
     */
    override fun execute(command: Runnable) = command.run()
}

/** Label 1: removes the tracker's listener from its backend. */
class CloseLambda(@JvmField val label: Int, @JvmField val tracker: LayoutTracker, @JvmField val listener: Consumer<Any?>) : () -> Unit {
    /**
     * Removal needs the same listener instance that was added.
     */
    override fun invoke() = tracker.backend.removeListener(listener)
}
