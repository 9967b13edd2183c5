package unnamed

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Keeps one preferences snapshot in file. Reads and writes go through the version coordinator,
 * updates through the actor, one at a time, and every written state through the cache.
 */
class DataStoreImpl(@JvmField val file: File, @JvmField val scope: CoroutineScope) {

    @JvmField
    val cache = StateCache()

    @JvmField
    val actor = StoreActor(this, scope)

    // How many collectors of data are running.
    @JvmField
    val collectors = AtomicInteger()

    @JvmField
    val coordinator = VersionCoordinator()

    @JvmField
    val data: Flow<Any?> = object : Flow<Any?> {
        // Each collect starts its own CollectTask for that collector.
        override fun collect(collector: Collector<Any?>, continuation: ContinuationImpl): Any? =
            CollectTask(this@DataStoreImpl, null).invoke(collector, continuation)
    }

    suspend fun updateData(transform: Any?): Any? =
        coroutineScope { CoroutineHelpers.call(CollectTask(this@DataStoreImpl, transform, null, 2), this) }

    /** The snapshot in the file, empty when there is no file yet. */
    fun readData(): MutablePreferences {
        val entries = LinkedHashMap<Preferences.Key<*>, Any?>()
        // With no file yet, the result is the empty snapshot, not an error.
        if (file.exists()) {
            try {
                val json = JSONObject(file.readText())
                // Every name becomes a string key, whatever type of value JSONObject gives back
                // for it.
                for (name in json.keys()) entries[stringPreferencesKey(name)] = json.get(name)
            } catch (e: JSONException) {
                // Only parse failures count as corruption; I/O errors from readText propagate
                // unchanged.
                throw CorruptionException("Unable to parse preferences.", e)
            }
        }
        // The snapshot is unfrozen, so callers may still change it.
        return MutablePreferences(entries, false)
    }

    /** Writes value to the file and gives its new version; updateCache also makes it the cached state. */
    suspend fun writeData(value: Any?, updateCache: Boolean): Int {
        // The write goes to a scratch file first. If writing fails, file stays as it was, and the
        // rename replaces it whole.
        val scratch = File(file.path + ".tmp")
        val writer = FileWriter(scratch)
        suspendCoroutineUninterceptedOrReturn<Any?> { writer.writeTo(value, SuspendLambda(0, it)) }
        writer.closed.set(true)
        // On a failed rename, the version is not advanced and the cache keeps its state.
        if (!scratch.renameTo(file)) throw IOException("Unable to rename $scratch to $file.")
        // The version advances only after the rename, so a version always names a snapshot that is
        // in the file.
        val version = coordinator.version.incrementAndGet()
        // A null value is cached with hash 0.
        if (updateCache) cache.flow.setState(DataValue(value, value?.hashCode() ?: 0, version))
        return version
    }

    /** Reads the state; when the lock was had, the cache takes it. */
    suspend fun readState(requireLock: Boolean): DataState {
        val (state, locked) = if (requireLock) {
            // lock waits for the mutex; tryLock below never waits, and its block is told whether
            // it got the mutex.
            coordinator.lock(TryEmitCatch(this))
        } else {
            coordinator.tryLock(ConditionalEmit(this, coordinator.currentVersion(), 0)) as Pair<*, *>
        }
        if (locked == true) cache.flow.setState(state)
        return state as DataState
    }

    companion object {
        /**
         * Reads the file as DataValue. A corrupt file is replaced by the empty snapshot, unless a
         * read under the lock finds it readable again.
         */
        suspend fun readDataOrHandleCorruption(store: DataStoreImpl, locked: Boolean): Any? = try {
            // When the caller already holds the lock, the read runs directly. Mutex is not
            // reentrant, so taking it again would wait forever.
            if (locked) ConditionalEmit(store, 0, 1).invoke(true) else store.coordinator.tryLock(ConditionalEmit(store, store.coordinator.currentVersion(), 1))
        } catch (ex: CorruptionException) {
            val valueRef = ObjectHolder()
            // The empty snapshot is what replaces the corrupt file.
            valueRef.value = MutablePreferences(LinkedHashMap(), false)
            val versionRef = IntHolder()
            val update = DataStoreUpdate(valueRef, store, versionRef)
            // The lock is taken only when the caller does not hold it already, for the same reason
            // as above.
            if (locked) update() else store.coordinator.lock(update)
            // The hash comes from the written snapshot and the version from the write.
            DataValue(valueRef.value, valueRef.value.hashCode(), versionRef.value)
        }
    }
}

/** Versions the file's writes, and locks around reads and writes. */
class VersionCoordinator {
    @JvmField
    val version = AtomicInteger()

    private val mutex = Mutex()

    fun currentVersion(): Int = version.get()

    /**
     * Not reentrant: a block that calls lock again suspends forever.
     */
    suspend fun <T> lock(block: suspend () -> T): T = mutex.withLock { block() }

    suspend fun <T> tryLock(block: suspend (Boolean) -> T): T {
        val locked = mutex.tryLock()
        try {
            return block(locked)
        } finally {
            // Unlocks only when this call took the mutex.
            if (locked) mutex.unlock()
        }
    }
}

class StateCache {
    @JvmField
    val flow = SharedStateFlow(Uninitialized)

    fun currentState(): DataState = flow.getState() as DataState
}

/** Takes update messages for the store; remainingMessages counts those not yet handled. */
class StoreActor(@JvmField val store: DataStoreImpl, @JvmField val scope: CoroutineScope) {
    @JvmField
    val messageQueue = EventChannel()
    @JvmField
    val remainingMessages = Wrapper(0, AtomicInteger())
}

class EventChannel {
    /**
     * UNLIMITED capacity, so trySend fails only once the channel is closed.
     */
    private val channel = Channel<UpdateMessage>(Channel.UNLIMITED)

    fun trySend(message: UpdateMessage): Any {
        val result = channel.trySend(message)
        return when {
            // isClosed is checked first, because a closed result is also a failure.
            result.isClosed -> ChannelClosed(result.exceptionOrNull())
            result.isFailure -> ChannelFailed()
            else -> Unit
        }
    }

    suspend fun receive(): UpdateMessage = channel.receive()
}

open class ChannelFailed

class ChannelClosed(@JvmField val cause: Throwable?) : ChannelFailed()

class UpdateMessage(
    @JvmField val transform: Function2<Any?, Any?, Any?>,
    @JvmField val ack: CompletableResult,
    @JvmField val state: DataState,
    @JvmField val context: CoroutineContext
)

/** The answer to an update, awaited frame style. */
class CompletableResult(@JvmField val active: Boolean) {
    private lateinit var deferred: CompletableDeferred<Any?>

    fun initParentJob(job: Job?) {
        // A cancelled job cancels the deferred. complete or await before this throws
        // UninitializedPropertyAccessException.
        deferred = CompletableDeferred(job)
    }

    fun complete(result: Result<Any?>) = deferred.completeWith(result)

    fun await(continuation: Continuation): Any? = CoroutineHelpers.start(continuation) { deferred.await() }
}

abstract class DataState

object Uninitialized : DataState()

object FinalState : DataState()

/**
 * hash is the value's hashCode, or 0 for null; version is the file's version after the write.
 */
class DataValue(@JvmField val value: Any?, @JvmField val hash: Int, @JvmField val version: Int) : DataState()

class ReadFailure(@JvmField val error: Throwable, @JvmField val version: Int) : DataState()

class ObjectHolder {
    @JvmField
    var value: Any? = null
}

class IntHolder {
    @JvmField
    var value = 0
}
