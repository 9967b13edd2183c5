/*
 * Holds one state value observed by many collectors, each of which gets its own StateSlot for
 * wakeups. Writers change the state under the lock, then walk the slots outside it, resuming
 * suspended collectors or marking slots pending. The parity of version tracks whether a walk is
 * running, so a concurrent writer hands its update to the walk already in progress. Collectors
 * take a slot, emit each state that differs from the last one emitted, and suspend on the slot
 * between updates; any exception frees the slot. Null is stored as CoroutineHelpers.NULL because a
 * null expect in compareAndSet means no expected value.
 */
package unnamed

import kotlinx.coroutines.Job
import java.util.Arrays
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class SharedStateFlow : Flow<Any>, MutableStateFlow<Any>, Collector<Any?> {

    /**
     * Current state, read and written through stateUpdater. setState stores CoroutineHelpers.NULL
     * in place of null.
     */
    @Volatile
    private var `_state$volatile`: Any?

    @JvmField
    var slots: Array<StateSlot?>? = null
    /**
     * Count of slots in use. A new collector grows slots when this count reaches the array size.
     */
    @JvmField
    var subscriberCount = 0
    /**
     * Index where the next free-slot search starts; it is reset to 0 when the last collector
     * leaves.
     */
    @JvmField
    var nextSlot = 0
    /**
     * Even while no notification walk runs and odd during one. A write that arrives during a walk
     * adds 2, keeping the value odd, so the walker notices the change.
     */
    @JvmField
    var version = 0

    constructor(state: Any?) {

        this.`_state$volatile` = state
    }

    companion object {
        @JvmField
        val stateUpdater = AtomicReferenceFieldUpdater.newUpdater(
            SharedStateFlow::class.java, Any::class.java, "_state\$volatile")
    }

    /**
     * Turns the NULL marker back into null for callers.
     */
    fun getState(): Any? {
        val state = stateUpdater.get(this)

        return if (state !== CoroutineHelpers.NULL) state else null

    }

    /**
     * A null expect makes compareAndSet unconditional, so any differing value is stored and
     * collectors are notified.
     */
    fun setState(value: Any?) {

        compareAndSet(null, value ?: CoroutineHelpers.NULL)

    }

    /**
     * Returns false only when expect is nonnull and unequal to the state. An update equal to the
     * current state returns true without notifying anyone.
     */
    fun compareAndSet(expect: Any?, update: Any): Boolean {

        var curSequence = 0
        val slotsCopy: Array<StateSlot?>? = synchronized(this) {
            val state = stateUpdater.get(this)
            if (expect != null && state != expect) return false
            if (state == update) return true
            stateUpdater.set(this, update)

            val sequence = version
            // an odd version means another thread is already notifying the slots
            if ((sequence and 1) != 0) {
                // The running walker will find version changed and walk the slots again. For
                // example, writer A sets version to 1 and walks; writer B finds 1 and sets 3; A
                // then sees 3 instead of 1 and repeats the walk.
                version = sequence + 2

                return true
            }

            // This thread becomes the walker. The slots array is read under the lock but walked
            // after the lock is released.
            curSequence = sequence + 1
            version = curSequence

            slots
        }

        var curSlots: Array<StateSlot?>? = slotsCopy

        while (true) {

            // Null means a free slot and PENDING means a rerun is already owed, so both are
            // skipped. NONE becomes PENDING so a collector about to suspend sees the update. A
            // stored continuation is swapped for NONE and resumed.
            curSlots?.let { slots ->
                for (slot in slots) {
                    if (slot == null) continue

                    val ref = slot.state
                    while (true) {
                        val hasNext = ref.get()

                        if (hasNext == null || hasNext === CoroutineUtils.PENDING) {
                            break
                        }

                        if (hasNext === CoroutineUtils.NONE) {
                            var ok = false
                            do {
                                if (ref.compareAndSet(hasNext, CoroutineUtils.PENDING)) {
                                    ok = true
                                    break
                                }
                            } while (ref.get() === hasNext)
                            if (ok) break
                        } else {
                            var ok = false
                            do {
                                if (ref.compareAndSet(hasNext, CoroutineUtils.NONE)) {
                                    (hasNext as CancellableContinuation).resumeWith(Unit)

                                    ok = true
                                    break
                                }
                            } while (ref.get() === hasNext)
                            if (ok) break
                        }
                    }
                }
            }

            // If no write changed version during the walk, version turns even again and the call
            // ends. Otherwise the walk repeats with the current slots and the new version, which
            // here would end at 4.
            synchronized(this) {

                val sequence = version
                if (sequence == curSequence) {
                    version = curSequence + 1

                    return true
                }

                curSlots = slots
                curSequence = sequence
            }
        }
    }

    /**
     * Sets the state without suspending; a value equal to the current one wakes no collector.
     */
    override fun emit(value: Any?, continuation: Continuation): Any? {
        setState(value)
        return Unit
    }

    /**
     * Never completes normally: it returns only COROUTINE_SUSPENDED or throws, including on
     * cancellation, which also frees the slot.
     */
    override fun collect(collector: Collector<Any?>, continuation: ContinuationImpl): Any? {
        val frame: CollectContinuation
        // A CollectContinuation whose label has the sign bit set is a resume; the bit is cleared
        // and the saved collector, slot, job and states are reused.
        if (continuation is CollectContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            frame = continuation
            frame.label -= Int.MIN_VALUE
        } else {
            frame = CollectContinuation(this, continuation)
        }
        val result = frame.result
        val label = frame.label
        val slot: StateSlot
        val activeCollector: Collector<Any?>
        var job: Job? = null
        var oldState: Any? = null
        // resumed after an emission: go on with waiting for the next update
        var afterEmit = false
        when (label) {
            0 -> {
                CoroutineUtils.throwOnFailure(result)
                slot = synchronized(this) {
                    val existing = slots
                    // slots starts with 2 entries and doubles when full. For example, a third
                    // collector copies the array of 2 into one of 4.
                    val current: Array<StateSlot?> = if (existing == null) {
                        arrayOfNulls<StateSlot>(2).also { slots = it }
                    } else if (subscriberCount >= existing.size) {
                        Arrays.copyOf(existing, existing.size * 2).also { slots = it }
                    } else {
                        existing
                    }
                    var index = nextSlot
                    var candidate: StateSlot
                    // Searches round-robin from nextSlot for a slot whose state is null, creating
                    // StateSlot objects lazily. The growth step above leaves at least one free
                    // entry, so the loop ends.
                    do {
                        candidate = current[index] ?: StateSlot().also { current[index] = it }
                        index++
                        if (index >= current.size) {
                            index = 0
                        }
                    } while (candidate.state.get() != null)
                    // NONE marks the slot as taken with no update pending.
                    candidate.state.set(CoroutineUtils.NONE)
                    nextSlot = index
                    subscriberCount++
                    candidate
                }
                activeCollector = collector
            }
            1 -> {
                slot = frame.slot
                activeCollector = frame.collector
            }
            // Resumed after emit: the newState saved before emitting becomes oldState, and the
            // next step is waiting on the slot.
            2 -> {
                oldState = frame.newState
                job = frame.job
                slot = frame.slot
                activeCollector = frame.collector
                afterEmit = true
            }
            // Resumed after waiting on the slot: the saved oldState is restored and the state is
            // read again.
            3 -> {
                oldState = frame.oldState
                job = frame.job
                slot = frame.slot
                activeCollector = frame.collector
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        try {
            if (label != 0) {
                CoroutineUtils.throwOnFailure(result)
            }
            if (label == 0 || label == 1) {
                // Each pass checks the context's Job, so a cancelled job throws its cancellation
                // exception before anything more is emitted.
                job = frame.context.get(Job)
                oldState = null
            }
            while (true) {
                if (!afterEmit) {
                    val newState = stateUpdater.get(this)
                    if (job != null && !job.isActive) {
                        throw job.getCancellationException()
                    }
                    // The first pass always emits, since oldState starts null. Later passes emit
                    // only when the state is not equal to the last state emitted.
                    if (oldState == null || oldState != newState) {
                        frame.collector = activeCollector
                        frame.slot = slot
                        frame.job = job
                        frame.oldState = null
                        frame.newState = newState
                        frame.label = 2
                        val value = if (newState === CoroutineHelpers.NULL) null else newState
                        if (activeCollector.emit(value, frame) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        oldState = newState
                    }
                }
                afterEmit = false
                // Resets the slot to NONE. A PENDING value means an update arrived since the last
                // read, so the loop rereads the state without suspending.
                val previous = slot.state.getAndSet(CoroutineUtils.NONE)
                if (previous === CoroutineUtils.PENDING) {
                    continue
                }
                frame.collector = activeCollector
                frame.slot = slot
                frame.job = job
                frame.oldState = oldState
                frame.newState = null
                frame.label = 3
                // Parks a cancellable continuation in the slot. A writer that finds it swaps it
                // for NONE and resumes it.
                val waiter = CancellableContinuation(1, ContextUtils.intercepted(frame))
                waiter.initCancellability()
                val ref = slot.state
                // If the slot stops being NONE before the waiter is stored, an update slipped in,
                // so the waiter is resumed at once instead of parking.
                while (!ref.compareAndSet(CoroutineUtils.NONE, waiter)) {
                    if (ref.get() !== CoroutineUtils.NONE) {
                        waiter.resumeWith(Unit)
                        break
                    }
                }
                if (waiter.getResult() === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
        } catch (e: Throwable) {
            // Any throw, including cancellation, frees the slot by setting it to null and
            // decrements subscriberCount. nextSlot is reset to 0 when no collectors remain.
            synchronized(this) {
                if (--subscriberCount == 0) {
                    nextSlot = 0
                }
                slot.state.set(null)
            }
            throw e
        }
    }
}
