/*
 * Runs one of five coroutine bodies from a single suspend-lambda class, picked by label:
 * collecting a buffered flow through a producer job, emitting a store's current value and then its
 * update chain, posting an update message to a store's actor and awaiting the reply, building and
 * starting a share intent, and registering a layout listener until its channel closes. create
 * copies the captured fields into a fresh instance and puts the invoke argument in receiver, and
 * invoke runs that instance's invokeSuspend with Unit. Inside each body, stateIndex records which
 * suspending call is pending. A resume therefore re-enters the same branch and continues past that
 * call with its result.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import android.app.Activity
import android.content.Intent
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

class CollectTask : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Suspension point of the running body. It is 0 before the first step and is set just before
     * each suspending call, so a resume knows what its result is. Values outside a body's range
     * reach error().
     */
    @JvmField
    var stateIndex: Int = 0

    // selects which of the merged coroutine bodies this instance runs
    @JvmField
    val label: Int

    /**
     * Holds the invoke argument (a scope, collector or producer) for every label except 3, where
     * it holds the ShareHelper. Labels 0 and 1 clear it before their last suspension, so no
     * reference is kept while suspended.
     */
    @JvmField
    var receiver: Any? = null

    /**
     * Captured value whose type depends on label: the BufferedFlow for 0, the DataStoreImpl for 1,
     * the update function for 2, the extras map for 3, and the Activity for the default branch.
     */
    @JvmField
    val first: Any?

    @JvmField
    var second: Any? = null

    /**
     * Dispatches on label to the body this instance was built for. Each body returns
     * COROUTINE_SUSPENDED when a call it makes suspends, and is called again with that call's
     * result once resumed.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (label) {

            // Label 0 creates a channel with the flow's capacity and overflow policy and starts a
            // ProducerJob over it. It then hands the producer to emitAll together with the
            // collector.
            0 -> {
                var outcome: Any? = Unit
                // stateIndex 1 means emitAll already ran to completion, so only a failed result is
                // rethrown and Unit is returned.
                if (stateIndex != 0) {
                    if (stateIndex == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val scope = receiver as CoroutineScope
                    val collector = second as Collector<Any?>
                    val flow = first as BufferedFlow
                    val context = flow.context
                    val capacity = flow.capacity
                    // A capacity of -3 is passed to the channel as Channel.BUFFERED. Other
                    // capacities pass unchanged.
                    val produceCapacity = if (capacity == -3) Channel.BUFFERED else capacity
                    val overflow = flow.onBufferOverflow
                    val block = ProduceLambda(flow, null, 1)
                    val channel = Channel<Any?>(produceCapacity, overflow)
                    val combined = ContextUtils.newContext(scope.coroutineContext, context, true)
                    val dispatcher = Dispatchers.Default
                    // The scope's context is merged with the flow's context. Dispatchers.Default
                    // is added only when the merged context is not that dispatcher and has no
                    // interceptor of its own.
                    val producerContext =
                        if (combined !== dispatcher && combined.get(ContinuationInterceptor) == null) combined.plus(dispatcher) else combined
                    val producer = ProducerJob(producerContext, channel)
                    // CoroutineStart.ATOMIC keeps the producer from being cancelled before its
                    // block starts running.
                    producer.start(CoroutineStart.ATOMIC, producer, block)
                    // Clearing receiver and setting stateIndex must happen before emitAll. If
                    // emitAll suspends, the resume takes the stateIndex 1 path and the scope is
                    // not retained.
                    receiver = null
                    stateIndex = 1
                    val emitted = CoroutineHelpers.emitAll(collector, producer, true, this)
                    if (emitted === COROUTINE_SUSPENDED) {
                        outcome = COROUTINE_SUSPENDED
                    }
                }
                return outcome
            }
            // Label 1 first emits the store's current data to the collector. It then collects the
            // store's chained update flow into the same collector.
            1 -> {
                val store = first as DataStoreImpl
                // This is read before the switch because the branches below change stateIndex.
                // True means the first emit already finished, so that emit is skipped and the body
                // goes straight to building the update chain.
                val resumedAfterEmit = stateIndex == 2
                val current: DataState
                val collector: Collector<Any?>
                when (stateIndex) {
                    0 -> {
                        CoroutineUtils.throwOnFailure(result)
                        collector = receiver as Collector<Any?>
                        receiver = collector
                        stateIndex = 1
                        // Reads the current state inside the store scope's context. If this
                        // suspends, the resume arrives at stateIndex 1 carrying the read state as
                        // its result.
                        val read = CoroutineHelpers.withContext(store.scope.coroutineContext, StoreLambda(store, null, 2), this)
                        if (read === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        current = read as DataState
                    }
                    1 -> {
                        collector = receiver as Collector<Any?>
                        CoroutineUtils.throwOnFailure(result)
                        current = result as DataState
                    }
                    // After a suspended first emit, second held the emitted DataValue. It is
                    // restored as current, so the transform stage still receives it.
                    2 -> {
                        current = second as DataValue
                        collector = receiver as Collector<Any?>
                        CoroutineUtils.throwOnFailure(result)
                    }
                    // stateIndex 3 means the final collect has returned, so the body ends.
                    3 -> {
                        CoroutineUtils.throwOnFailure(result)
                        return Unit
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                if (!resumedAfterEmit) {
                    // Only a DataValue is emitted up front. Uninitialized raises an error,
                    // ReadFailure rethrows its stored error, and FinalState ends with Unit. Any
                    // other state goes straight to the update chain without an initial emit.
                    if (current is DataValue) {
                        val value = current.value
                        receiver = collector
                        // The value is kept in second before emit, because emit may suspend and
                        // the resume needs it at stateIndex 2.
                        second = current
                        stateIndex = 2
                        if (collector.emit(value, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } else {
                        if (current is Uninitialized) {
                            error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            return null
                        }
                        if (current is ReadFailure) {
                            throw current.error
                        }
                        if (current is FinalState) {
                            return Unit
                        }
                    }
                }
                // Builds the update chain from the cache's flow. The stages are a FlowOperator
                // with a read lambda, a predicate stage, a transform that captures current, a
                // Wrapper, and a completion stage bound to the store.
                val stateFlow = store.cache.flow
                val readLambda = StoreLambda(store, null, 0)
                val updates = FlowOperator(readLambda, stateFlow, 11, false)
                val predicate = PredicateLambda(2, null)
                val filtered = FlowOperator(updates, predicate, 13, false)
                val transform = TransformLambda(current, null, 0)
                val transformed = FlowOperator(filtered, transform, 12, false)
                val wrapped = Wrapper(12, transformed)
                val completion = CompletionLambda(store, null)
                val flow = FlowOperator(wrapped, completion, 10, false)
                // Fields are cleared and stateIndex set to 3 before collecting, so a resume after
                // collect only checks for failure and returns Unit.
                receiver = null
                second = null
                stateIndex = 3
                // A ThrowingCollector's stored error is thrown here in place of collecting.
                if (collector is ThrowingCollector) {
                    throw collector.error
                }
                val collected = flow.collect(collector, this)
                if (collected !== COROUTINE_SUSPENDED) {
                    return Unit
                }
                return COROUTINE_SUSPENDED
            }
            // Label 2 posts an UpdateMessage onto the actor's queue and awaits the reply. The
            // message carries the update function from first, a fresh CompletableResult, the
            // cache's current state and the caller's coroutine context.
            2 -> {
                val store = second as DataStoreImpl
                if (stateIndex != 0) {
                    if (stateIndex == 1) {
                        CoroutineUtils.throwOnFailure(result)
                        return result
                    }
                    error("call to 'resume' before 'invoke' with coroutine")
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val scope = receiver as CoroutineScope
                    val ack = CompletableResult(true)
                    ack.initParentJob(null)
                    val state = store.cache.currentState()
                    val message = UpdateMessage(first as Function2<Any?, Any?, Any?>, ack, state, scope.coroutineContext)
                    val actor = store.actor
                    // trySend does not suspend; its result is checked for the closed marker first
                    // and the failed marker second.
                    val sent = actor.messageQueue.trySend(message)
                    if (sent is ChannelClosed) {
                        val cause = sent.cause
                        // A channel closed normally has no cause, so a ClosedSendChannelException is
                        // raised instead.
                        throw cause ?: ClosedSendChannelException("Channel was closed normally")
                    }
                    if (sent !is ChannelFailed) {
                        // Only the send that moves remainingMessages from 0 to 1 launches
                        // ProduceLambda in the actor's scope. For example, a count of 0 launches
                        // it, while a count of 2 only increments to 3 and leaves the message
                        // queued.
                        if ((actor.remainingMessages.value as AtomicInteger).getAndIncrement() == 0) {
                            CoroutineHelpers.launch(actor.scope, ProduceLambda(actor, null, 6))
                        }
                        // stateIndex 1 is set before await, so a resume returns the awaited value
                        // after a failure check.
                        stateIndex = 1
                        return ack.await(this)
                    }
                    error("Check failed.")
                }
                return null
            }
            // Label 3 builds an Intent from the extras on the helper's dispatcher and then starts
            // the share. A failure marks the request's ShareState finished, clears pending and
            // logs it, and Unit is returned without rethrowing.
            3 -> {
                val request = second as ShareRequest
                val logger = request.logger
                val operation = request.operation
                val helper = receiver as ShareHelper
                if (stateIndex != 0 && stateIndex != 1) {
                    error("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                if (stateIndex == 0) {
                    CoroutineUtils.throwOnFailure(result)
                }
                // CancellationException is rethrown so cancellation still propagates. Any other
                // Throwable becomes failure and is handled after the try.
                val failure: Throwable = try {
                    var intent = result
                    if (stateIndex == 0) {
                        val dispatcher = helper.dispatcher
                        val block = TransformLambda(helper, first as Map<*, *>, null, 2)
                        // stateIndex is set to 1 before withContext, so a resume carries the built
                        // Intent as its result and skips building it again.
                        stateIndex = 1
                        intent = CoroutineHelpers.withContext(dispatcher, block, this)
                        if (intent === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } else {
                        CoroutineUtils.throwOnFailure(intent)
                    }
                    ShareHelper.startShare(helper, intent as Intent)
                    val error = ResultUtils.exceptionOrNull(Unit)
                    if (error == null) {
                        return Unit
                    }
                    val state = operation.payload as ShareState
                    state.finished.set(true)
                    state.pending = null
                    logger.error("Share failed", error.message, error)
                    return Unit
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    e
                }
                // The caught error is wrapped in Failure before the same finish, clear and log
                // steps as the success path.
                val error = ResultUtils.exceptionOrNull(Failure(failure))
                if (error == null) {
                    return Unit
                }
                val state = operation.payload as ShareState
                state.finished.set(true)
                state.pending = null
                logger.error("Share failed", error.message, error)
                return Unit
            }
            else -> {
                // The default label registers a ChannelConsumer for the activity on the tracker's
                // backend, using a DirectExecutor. It then suspends in awaitClose on the producer,
                // with CloseLambda as the cleanup that runs when the channel closes.
                val tracker = second as LayoutTracker
                var outcome: Any? = Unit
                if (stateIndex != 0) {
                    if (stateIndex == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val producer = receiver as ProducerJob
                    val listener = ChannelConsumer(1, producer)
                    tracker.backend.addListener(first as Activity, DirectExecutor(), listener)
                    val cleanup = CloseLambda(1, tracker, listener)
                    // Set before awaitClose, so a resume only checks for failure and returns Unit.
                    stateIndex = 1
                    if (CoroutineUtils.awaitClose(producer, cleanup, this) === COROUTINE_SUSPENDED) {
                        outcome = COROUTINE_SUSPENDED
                    }
                }
                return outcome
            }
        }
    }

    /**
     * Label 3 keeps the helper in receiver, not in first or second. create for label 3 rebuilds
     * from these three fields and ignores the invoke argument.
     */
    constructor(helper: ShareHelper, request: ShareRequest, extras: Map<*, *>, completion: Continuation?): super(2, completion) {

        this.label = 3
        this.receiver = helper
        this.second = request
        this.first = extras

    }

    /**
     * Label 1 captures only the store; the collector arrives later in receiver through create.
     */
    constructor(target: DataStoreImpl, completion: Continuation?): super(2, completion) {

        this.label = 1
        this.first = target

    }

    /**
     * General constructor used for labels 0, 2 and 4. Note the argument order: secondValue comes
     * before firstValue.
     */
    constructor(secondValue: Any?, firstValue: Any?, completion: Continuation?, label: Int): super(2, completion) {

        this.label = label
        this.second = secondValue
        this.first = firstValue

    }

    /**
     * Builds a fresh instance with the same captured values and puts value in receiver, except for
     * label 3, which ignores value. Every label other than 0 to 3 is rebuilt as label 4.
     */
    override fun create(completion: Continuation, value: Any?): Continuation {
        when (label) {
            0 -> {
                val task = CollectTask(second, first, completion, 0)
                task.receiver = value
                return task
            }
            1 -> {
                val task = CollectTask(first as DataStoreImpl, completion)
                task.receiver = value
                return task
            }
            2 -> {
                val task = CollectTask(second, first, completion, 2)
                task.receiver = value
                return task
            }
            3 -> return CollectTask(receiver as ShareHelper, second as ShareRequest, first as Map<*, *>, completion)
            else -> {
                val task = CollectTask(second, first, completion, 4)
                task.receiver = value
                return task
            }
        }
    }

    /**
     * p1 is the receiver and p2 the completion. The new instance runs at once with Unit as its
     * first result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {

        return (create(p2 as Continuation, p1) as CollectTask).invokeSuspend(Unit)

    }
}
