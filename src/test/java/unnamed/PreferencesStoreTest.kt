/*
 * Exercises the preferences DataStore built for the app context, which the tests treat as stored
 * in preferences.json. An edit must be seen by LoadPageJob at every stage and by a store reopened
 * on the same file. Observers get each snapshot in order. Unreadable content reads as an empty
 * snapshot and is written back as {}. Stored snapshots refuse in-place change, and a closed
 * FileWriter refuses to write.
 */
package unnamed

import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@RunWith(RobolectricTestRunner::class)
class PreferencesStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = DataStores.forContext(context).dataStore
    private val file = File(context.filesDir, "preferences.json")
    private val name = stringPreferencesKey("name")

    /**
     * Runs LoadPageJob for one key and stage and returns what it left in the holder, which stays
     * null for a key never stored.
     */
    private fun load(path: String, stage: Int): Any? = runBlocking {
        val ref = ObjectHolder()
        LoadPageJob(path, ContextHolder(context), ref, stage).invoke(this)
        ref.value
    }

    @Test
    fun editedValueIsReadByEveryStageAndFromTheFile() {
        runBlocking { store.edit { it[name] = "Ada" } }
        for (stage in 0..3) assertEquals("Ada", load("name", stage))
        assertNull(load("other", 0))
        // A second store on the same file, with its own IO scope, reads the value from disk.
        val reopened = PreferenceDataStore(DataStoreImpl(file, CoroutineScope(Dispatchers.IO)))
        assertEquals("Ada", runBlocking { (reopened.data().first() as MutablePreferences)[name] })
    }

    @Test
    fun observerSeesEachSnapshotInOrder() = runBlocking {
        store.edit { it[name] = "Ada" }
        val seen = Channel<Any?>(Channel.UNLIMITED)
        // The collector gets the current snapshot first, then one per later edit.
        val job = launch { store.data().collect { seen.send((it as MutablePreferences)[name]) } }
        assertEquals("Ada", seen.receive())
        store.edit { it[name] = "Grace" }
        assertEquals("Grace", seen.receive())
        job.cancel()
    }

    @Test
    fun corruptFileReadsAsEmptySnapshotWrittenBack() {
        file.writeText("not a snapshot")
        assertNull(load("name", 0))
        assertEquals("{}", file.readText())
    }

    @Test
    fun storedSnapshotIsFrozenAndInPlaceChangesFail() {
        val stored = runBlocking { store.edit { it[name] = "Ada" } }
        assertThrows(IllegalStateException::class.java) { stored[name] = "Grace" }
        val error = assertThrows(IllegalStateException::class.java) {
            // Changing the snapshot given to updateData and returning it fails with the
            // immutability message.
            runBlocking { store.updateData { it[name] = "Grace"; it } }
        }
        assertEquals("Data in DataStore was mutated but DataStore is only compatible with Immutable types.", error.message)
    }

    @Test
    fun closedWriterRefusesToWrite() {
        val writer = FileWriter(file)
        writer.closed.set(true)
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { suspendCoroutineUninterceptedOrReturn<Any?> { writer.writeTo(null, SuspendLambda(0, it)) } }
        }
        assertEquals("This scope has already been closed.", error.message)
    }
}
