package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Where frame-style code (continuations passed by hand) and suspend functions meet, and the bridge
 * between this project's Flow and Collector and kotlinx's.
 */
object CoroutineHelpers {
    // Stands for a null state in a SharedStateFlow.
    @JvmField
    val NULL = Any()

    /** Runs a suspend block with a frame as its completion: its value, or COROUTINE_SUSPENDED. */
    fun start(continuation: Continuation, block: suspend () -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(continuation)

    /** Calls a frame-style lambda (the JVM form of a one-argument suspend lambda) from a suspend function. */
    suspend fun call(block: Function2<Any?, Any?, Any?>, value: Any?): Any? =
        suspendCoroutineUninterceptedOrReturn { block.invoke(value, it) }

    /** Emits everything the producer's channel receives, then (consume) cancels the channel. */
    fun emitAll(collector: Collector<Any?>, producer: ProducerJob, consume: Boolean, continuation: Continuation): Any? =
        start(continuation) {
            // The try/finally cancels the channel even when an emit throws or the collector is
            // cancelled.
            try {
                val out = asFlowCollector(collector)
                // The loop ends when the channel closes; a close with a cause rethrows that cause
                // here.
                for (value in producer.channel) out.emit(value)
            } finally {
                if (consume) producer.channel.cancel()
            }
        }

    /**
     * Returns block's value, or COROUTINE_SUSPENDED when the frame gets the value later.
     */
    fun withContext(context: CoroutineContext, block: Function2<Any?, Any?, Any?>, continuation: Continuation): Any? =
        start(continuation) { withContext(context, block) }

    // Named apart on the JVM, where the suspend form has the frame form's signature.
    @JvmName("withContextSuspending")
    suspend fun withContext(context: CoroutineContext, block: Function2<Any?, Any?, Any?>): Any? =
        kotlinx.coroutines.withContext(context) { call(block, this) }

    /**
     * block gets the launched coroutine's scope as its argument.
     */
    fun launch(scope: CoroutineScope, block: Function2<Any?, Any?, Any?>): Job = scope.launch { call(block, this) }

    /** Closes; a failure to close is added to cause, when there is one, instead of replacing it. */
    fun closeFinally(closeable: Closeable, cause: Throwable?) {
        try {
            closeable.close()
        } catch (e: Throwable) {
            // With no cause, the close failure is thrown; with one, it is attached so the first
            // failure is not hidden.
            if (cause == null) throw e
            cause.addSuppressed(e)
        }
    }

    fun asFlow(flow: Flow<*>): kotlinx.coroutines.flow.Flow<Any?> = kotlinx.coroutines.flow.flow {
        val out = this
        val collector = object : Collector<Any?> {
            // Each emit from the frame-style flow is passed on to the kotlinx collector of the
            // flow builder.
            override fun emit(value: Any?, continuation: Continuation) = start(continuation) { out.emit(value) }
        }
        // A plain SuspendLambda hands collect's result on to the builder, so the builder ends when
        // collect does.
        suspendCoroutineUninterceptedOrReturn<Any?> { flow.collect(collector, SuspendLambda(0, it)) }
    }

    /**
     * The reverse bridge: each kotlinx emit suspends until the frame-style collector resumes it.
     */
    fun asFlowCollector(collector: Collector<Any?>) =
        FlowCollector<Any?> { value -> suspendCoroutineUninterceptedOrReturn<Any?> { collector.emit(value, it) } }

    /** Collects a kotlinx flow into a collector of this project, frame style. */
    fun collect(flow: kotlinx.coroutines.flow.Flow<Any?>, collector: Collector<Any?>, continuation: Continuation): Any? =
        start(continuation) { flow.collect(asFlowCollector(collector)) }
}
