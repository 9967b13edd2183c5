package unnamed

import android.content.Intent
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** A producer body, chosen by label: 1 runs a buffered flow's producer, 6 the store actor's loop. */
class ProduceLambda(@JvmField val target: Any?, completion: Continuation?, @JvmField val label: Int) :
    SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? = CoroutineHelpers.start(p2 as Continuation) {
        // Only label 1 runs a buffered flow; every other label runs the actor loop.
        if (label == 1) {
            (target as BufferedFlow).collectTo(p1 as ProducerJob)
        } else {
            // Each message is transformed and written under the coordinator's lock, and its ack
            // completed, until no message remains.
            val actor = target as StoreActor
            val store = actor.store
            do {
                val message = actor.messageQueue.receive()
                // runCatching sends each update's failure, cancellation included, to its own ack,
                // and the loop goes on.
                message.ack.complete(runCatching {
                    // Until a value has been cached, the state is first read under the lock, so
                    // the transform sees the file's data.
                    if (store.cache.currentState() !is DataValue) store.readState(true)
                    val task = ForwardingTask(DataStoreUpdate(store, message.context, message.transform), null)
                    // The lock is held across the transform and write, so a read under the lock
                    // never sees a write half done.
                    store.coordinator.lock { suspendCoroutineUninterceptedOrReturn<Any?> { task.invoke(it) } }
                })
            } while ((actor.remainingMessages.value as AtomicInteger).decrementAndGet() != 0)
        }
    }
}

/** A store body, chosen by label: 2 reads the store's state, 0 counts a new collector of its data. */
class StoreLambda(@JvmField val store: DataStoreImpl, completion: Continuation?, @JvmField val label: Int) :
    SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Counts without suspending and returns Unit directly.
        if (label == 0) {
            store.collectors.incrementAndGet()
            return Unit
        }
        return CoroutineHelpers.start(p2 as Continuation) { store.readState(false) }
    }
}

/** Counts a collector of the store's data gone. */
class CompletionLambda(@JvmField val store: DataStoreImpl, completion: Continuation?) :
    SuspendLambda(3, completion), Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Undoes StoreLambda label 0, keeping collectors equal to the number of running
        // collectors.
        store.collectors.decrementAndGet()
        return Unit
    }
}

/** Label 2: whether a state is not final. */
class PredicateLambda(@JvmField val label: Int, completion: Continuation?) :
    SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * True for every state except FinalState, null included.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = p1 !is FinalState
}

/**
 * A body chosen by label: 0 tells whether a state is data no newer than first, 2 builds the share
 * Intent from the extras map second, 4 runs the transform first on the data value second.
 */
class TransformLambda(@JvmField val first: Any?, @JvmField val second: Any?, completion: Continuation?, @JvmField val label: Int) :
    SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    constructor(first: Any?, completion: Continuation?, label: Int) : this(first, null, completion, label)

    override fun invoke(p1: Any?, p2: Any?): Any? = when (label) {
        // Example: if first has version 3, a DataValue of version 3 gives true, version 4 gives
        // false, and any other state gives false.
        0 -> p1 is DataValue && p1.version <= (first as DataValue).version
        2 -> Intent(Intent.ACTION_SEND).setType("text/plain").apply {
            // Keys and values are put as strings; a null becomes "null".
            for ((key, value) in second as Map<*, *>) putExtra(key.toString(), value.toString())
        }
        else -> (first as Function2<Any?, Any?, Any?>).invoke((second as DataValue).value, p2)
    }
}
