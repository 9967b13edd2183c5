/*
 * Adapts the file-backed store for callers: MutablePreferences is the snapshot,
 * PreferenceDataStore turns the frame-style store into a kotlinx flow and suspend updates,
 * KeyCollector and ContextKeyedFlow narrow snapshots to one key's values, and DataStores keeps one
 * ContextHolder per application context, whose store is built on first use.
 */
package unnamed

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** A snapshot of preferences; once frozen, it refuses changes. */
class MutablePreferences(private val entries: MutableMap<Preferences.Key<*>, Any?>, startFrozen: Boolean) {

    /**
     * The flag sits in the Wrapper's value as an AtomicBoolean; once it is true, set fails.
     */
    @JvmField
    val frozen = Wrapper(0, AtomicBoolean(startFrozen))

    fun asMap(): Map<Preferences.Key<*>, Any?> = entries

    operator fun get(key: Preferences.Key<*>): Any? = entries[key]

    operator fun set(key: Preferences.Key<*>, value: Any?) {
        // check throws IllegalStateException when frozen; get and asMap never look at the flag.
        check(!(frozen.value as AtomicBoolean).get()) { "Do not mutate preferences once returned to DataStore." }
        entries[key] = value
    }

    /**
     * Equality and hash use the entries alone, so a frozen and an unfrozen snapshot with the same
     * entries are equal; writeData stores this hash in the DataValue.
     */
    override fun equals(other: Any?): Boolean = other is MutablePreferences && other.entries == entries

    override fun hashCode(): Int = entries.hashCode()

    override fun toString(): String = entries.toString()
}

/** The preferences store as its callers use it. */
class PreferenceDataStore(@JvmField val store: DataStoreImpl) {

    fun data(): Flow<Any?> = CoroutineHelpers.asFlow(store.data)

    /**
     * On the JVM a one-argument suspend lambda is a Function2 of value and continuation, which is
     * why this cast holds.
     */
    suspend fun updateData(transform: suspend (MutablePreferences) -> MutablePreferences): MutablePreferences =
        store.updateData(MapSnapshotUpdate(transform as Function2<Any?, Any?, Any?>, 0)) as MutablePreferences

    /** Runs transform on a copy of the snapshot, and stores the copy. */
    suspend fun edit(transform: suspend (MutablePreferences) -> Unit): MutablePreferences =
        updateData(MapSnapshotUpdate(transform as Function2<Any?, Any?, Any?>, 1))
}

/** Emits each snapshot's value under key. */
class KeyCollector(
    @JvmField val collector: FlowCollector<Any?>,
    @JvmField val key: Preferences.Key<*>,
    @JvmField val mode: Int
) : FlowCollector<Any?> {
    /**
     * A snapshot with no entry under key emits null.
     */
    override suspend fun emit(value: Any?) = collector.emit((value as MutablePreferences)[key])
}

/** The values under key, read for holder. */
class ContextKeyedFlow(
    @JvmField val store: Flow<Any?>,
    @JvmField val key: Preferences.Key<*>,
    @JvmField val holder: ContextHolder
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = store.collect(KeyCollector(collector, key, 1))
}

/** An application context, and its preferences store. */
class ContextHolder(@JvmField val context: Context) {
    val dataStore: PreferenceDataStore by lazy {
        // SupervisorJob keeps one failed child from cancelling the store's scope.
        PreferenceDataStore(DataStoreImpl(File(context.filesDir, "preferences.json"), CoroutineScope(Dispatchers.IO + SupervisorJob())))
    }
}

object DataStores {
    private val holders = ConcurrentHashMap<Context, ContextHolder>()

    /**
     * Keying by applicationContext makes every context of one application share a holder, and so
     * one store.
     */
    fun forContext(context: Context): ContextHolder =
        holders.computeIfAbsent(context.applicationContext) { ContextHolder(it) }
}
