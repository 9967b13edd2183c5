package unnamed

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** What a host shares with its plug-ins: a state with the batch counter, and the events published. */
class PluginContext {
    class State(@JvmField val data: Data)

    class Data(@JvmField val counter: AtomicInteger)

    class Events {
        @JvmField
        val published = CopyOnWriteArrayList<Any?>()

        fun publish(event: Any?) {
            published.add(event)
        }
    }

    /**
     * One state per context, the same on every call, so every reader shares the counter.
     */
    private val state = State(Data(AtomicInteger()))

    @JvmField
    val events = Events()

    fun currentState(): State = state
}

data class ProgressEvent(val key: Any?, val hash: Int, val batch: Int)
