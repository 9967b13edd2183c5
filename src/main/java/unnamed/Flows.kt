package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** A flow whose values a producer coroutine sends through a channel of the given capacity. */
abstract class BufferedFlow(
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val onBufferOverflow: BufferOverflow
) : Flow<Any?> {

    abstract suspend fun collectTo(scope: ProducerJob)

    override fun collect(collector: Collector<Any?>, continuation: ContinuationImpl): Any? =
        CoroutineHelpers.start(continuation) {
            // coroutineScope waits for the coroutines the task starts in it, and cancels them if
            // it fails.
            coroutineScope { CoroutineHelpers.call(CollectTask(collector, this@BufferedFlow, null, 0), this) }
        }
}

/** The producer of a buffered flow: a coroutine of context that fills channel and closes it, with its error, when done. */
class ProducerJob(@JvmField val context: CoroutineContext, @JvmField val channel: Channel<Any?>) {

    fun start(mode: CoroutineStart, receiver: Any?, block: Function2<Any?, Any?, Any?>): Job =
        CoroutineScope(context).launch(start = mode) {
            // A normal end closes the channel with null. A failure, cancellation included, closes
            // it with that error, which collectors iterating the channel see rethrown.
            channel.close(runCatching { CoroutineHelpers.call(block, receiver) }.exceptionOrNull())
        }
}

/**
 * An operator on a flow, chosen by label: 10 onCompletion, 11 onStart (upstream is second), 12
 * dropWhile and 13 takeWhile, with first as upstream and second as the action.
 */
class FlowOperator(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val label: Int,
    @JvmField val flag: Boolean
) : Flow<Any?> {

    val payload: Any?
        get() = first

    override fun collect(collector: Collector<Any?>, continuation: ContinuationImpl): Any? {
        val upstream = CoroutineHelpers.asFlow((if (label == 11) second else first) as Flow<*>)
        val operated = when (label) {
            // The action gets the collector and the cause, which is null on normal completion.
            10 -> upstream.onCompletion { cause ->
                suspendCoroutineUninterceptedOrReturn<Any?> { (second as Function3<Any?, Any?, Any?, Any?>).invoke(this, cause, it) }
            }
            11 -> upstream.onStart { CoroutineHelpers.call(first as Function2<Any?, Any?, Any?>, this) }
            // Values are dropped while the action returns true; the first false and everything
            // after it are emitted.
            12 -> upstream.dropWhile { CoroutineHelpers.call(second as Function2<Any?, Any?, Any?>, it) as Boolean }
            else -> upstream.takeWhile { CoroutineHelpers.call(second as Function2<Any?, Any?, Any?>, it) as Boolean }
        }
        return CoroutineHelpers.collect(operated, collector, continuation)
    }
}

/** Holds value. As label 12 it is also the flow of the data in each state of value, a flow of states. */
class Wrapper(@JvmField val label: Int, @JvmField val value: Any?) : Flow<Any?> {

    override fun collect(collector: Collector<Any?>, continuation: ContinuationImpl): Any? {
        val data = CoroutineHelpers.asFlow(value as Flow<*>).map {
            when (it) {
                is DataValue -> it.value
                is ReadFailure -> throw it.error
                else -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
            }
        }
        return CoroutineHelpers.collect(data, collector, continuation)
    }
}

class ThrowingCollector(@JvmField val error: Throwable) : Collector<Any?> {
    /**
     * Throws on the first emit only; a flow that emits nothing completes normally.
     */
    override fun emit(value: Any?, continuation: Continuation): Any? = throw error
}
