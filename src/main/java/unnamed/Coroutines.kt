package unnamed

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import java.io.FileOutputStream
import java.io.Writer
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.json.JSONObject

/** Kotlin's continuation, resumed here with raw results: a value, or Failure(throwable). */
typealias Continuation = kotlin.coroutines.Continuation<Any?>

/**
 * A hand-written frame. Resuming it runs invokeSuspend with the raw result; unless that suspends
 * again, completion is resumed with what it returned or threw.
 */
abstract class ContinuationImpl(@JvmField val completion: Continuation?) : Continuation {

    // A frame with no completion has an empty context, so lookups such as Job or
    // ContinuationInterceptor find nothing.
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            // A failed Result reaches invokeSuspend as a Failure, the raw form frames work with.
            invokeSuspend(result.getOrElse { Failure(it) })
        } catch (e: Throwable) {
            // A throw from the body goes to completion as a Failure instead of escaping
            // resumeWith.
            Failure(e)
        }
        // If the body suspended again, completion waits until this frame is resumed once more.
        if (outcome !== COROUTINE_SUSPENDED) {
            // Only a frame with a completion may finish; with a null completion this throws
            // NullPointerException.
            CoroutineUtils.resume(completion!!, outcome)
        }
    }
}

/**
 * A lambda frame. A frame that is resumed itself hands its result on to completion, as a body
 * ending in a tail call does; CollectTask and ForwardingTask run their own bodies.
 */
open class SuspendLambda(@JvmField val arity: Int, completion: Continuation?) : ContinuationImpl(completion) {

    /**
     * The result is passed on unchanged, so completion gets exactly what this frame was resumed
     * with.
     */
    override fun invokeSuspend(result: Any?): Any? = result

    open fun create(completion: Continuation, value: Any?): Continuation =
        throw UnsupportedOperationException("create(Continuation, Any?) has not been overridden")
}

/** The raw result of a frame that failed. */
class Failure(@JvmField val exception: Throwable)

object ResultUtils {
    /**
     * Gives null for any result that is not a Failure, including a null value.
     */
    fun exceptionOrNull(result: Any?): Throwable? = (result as? Failure)?.exception
}

object CoroutineUtils {
    // A slot's states besides a waiting continuation: running, and running with an unread update.
    @JvmField
    val NONE = Any()
    @JvmField
    val PENDING = Any()

    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception
    }

    /**
     * Turns a raw result back into a Result: a Failure becomes a failure, anything else a success.
     */
    fun resume(continuation: Continuation, result: Any?) =
        continuation.resumeWith(if (result is Failure) Result.failure(result.exception) else Result.success(result))

    /**
     * Suspends until the producer's channel is closed or cancelled, then runs cleanup, also when
     * the producer is cancelled first.
     */
    fun awaitClose(producer: ProducerJob, cleanup: () -> Unit, continuation: Continuation): Any? =
        CoroutineHelpers.start(continuation) {
            try {
                // A channel takes only one invokeOnClose handler, and a second one throws
                // IllegalStateException. If the channel is already closed, the handler runs at
                // once.
                kotlinx.coroutines.suspendCancellableCoroutine<Unit> { waiter ->
                    producer.channel.invokeOnClose { waiter.resumeWith(Result.success(Unit)) }
                }
            } finally {
                // cleanup runs both on close and when the wait is cancelled.
                cleanup()
            }
        }
}

object ContextUtils {
    /**
     * Elements of flowContext replace the scope's elements that have the same key.
     */
    fun newContext(scopeContext: CoroutineContext, flowContext: CoroutineContext, isNew: Boolean): CoroutineContext =
        scopeContext + flowContext

    fun intercepted(frame: Continuation): Continuation =
        frame.context[ContinuationInterceptor]?.interceptContinuation(frame) ?: frame
}

object PreferencesSerializer {
    /** Writes a snapshot as one JSON object of key name to value, and flushes it. */
    fun writeValue(value: Any?, writer: Writer) {
        // Keys are stored by name only, and readData makes each of them a string key again. A
        // value that is not MutablePreferences throws ClassCastException.
        writer.write(JSONObject((value as MutablePreferences).asMap().mapKeys { it.key.name }).toString())
        // The flush leaves nothing buffered in the writer when the caller goes on to sync or close
        // the stream.
        writer.flush()
    }
}

/**
 * Wakes a suspended frame once. The first resumeWith wins: before getResult it is only recorded,
 * after it the delegate is resumed. A cancelled Job resumes it with the cancellation.
 */
class CancellableContinuation(@JvmField val resumeMode: Int, @JvmField val delegate: Continuation) {

    /**
     * Holds UNDECIDED, SUSPENDED, or the first result given.
     */
    private val state = AtomicReference<Any?>(UNDECIDED)

    @Volatile
    private var handle: DisposableHandle? = null

    fun initCancellability() {
        val job = delegate.context[Job] ?: return
        // onCancelling wakes the waiter as soon as the job starts cancelling, without waiting for
        // its children to finish.
        handle = job.invokeOnCompletion(onCancelling = true) { resumeWith(Failure(job.getCancellationException())) }
    }

    fun resumeWith(value: Any?) {
        while (true) {
            val current = state.get()
            // A result is already set, so later resumes, cancellation included, are ignored.
            if (current !== UNDECIDED && current !== SUSPENDED) return
            // A lost compareAndSet means another thread changed the state, so the loop reads it
            // again.
            if (state.compareAndSet(current, value)) {
                // getResult has already returned COROUTINE_SUSPENDED, so only the delegate can
                // pass the value on. Otherwise getResult reads the value itself.
                if (current === SUSPENDED) {
                    handle?.dispose()
                    CoroutineUtils.resume(delegate, value)
                }
                return
            }
        }
    }

    fun getResult(): Any? {
        // No result yet, so the caller suspends and resumeWith later wakes the delegate.
        if (state.compareAndSet(UNDECIDED, SUSPENDED)) return COROUTINE_SUSPENDED
        // The result came first: it is returned directly, and a Failure is rethrown.
        handle?.dispose()
        val value = state.get()
        CoroutineUtils.throwOnFailure(value)
        return value
    }

    private companion object {
        /**
         * Private markers, so no real result can be mistaken for them.
         */
        val UNDECIDED = Any()
        val SUSPENDED = Any()
    }
}

/** A collector's place in a SharedStateFlow: null when free, else NONE, PENDING or its waiter. */
class StateSlot {
    @JvmField
    val state = AtomicReference<Any?>(null)
}

/** A flow of this project, collected frame style. */
interface Flow<T> {
    fun collect(collector: Collector<Any?>, continuation: ContinuationImpl): Any?
}

interface MutableStateFlow<T> : Flow<T>

interface Collector<T> {
    fun emit(value: T, continuation: Continuation): Any?
}

/** SharedStateFlow.collect's frame: what it keeps across a suspension. */
class CollectContinuation(@JvmField val flow: SharedStateFlow, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField
    var result: Any? = null
    @JvmField
    var label = 0
    lateinit var collector: Collector<Any?>
    lateinit var slot: StateSlot
    @JvmField
    var job: Job? = null
    @JvmField
    var oldState: Any? = null
    @JvmField
    var newState: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // collect is re-entered with this frame, which holds result and the locals it needs to go
        // on.
        label = label or Int.MIN_VALUE
        return flow.collect(collector, this)
    }
}

/** FileWriter.writeTo's frame: the stream it syncs and closes after a suspension. */
class WriteContinuation(@JvmField val writer: FileWriter, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField
    var result: Any? = null
    @JvmField
    var label = 0
    lateinit var stream: FileOutputStream
    lateinit var closeable: FileOutputStream

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // The value is null here: after a resume, writeTo goes on with the stream and closeable
        // kept in this frame.
        return writer.writeTo(null, this)
    }
}
