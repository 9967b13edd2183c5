// An example, not a test: writes a preference, reads it back and prints it, with Robolectric as
// the Android host. Run it with the command in README.md.
package unnamed

import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesExample {
    @Test
    fun run() = runBlocking {
        // The application's filesDir is where the store keeps preferences.json.
        val context = RuntimeEnvironment.getApplication()
        // edit returns only after the snapshot has been written to the file, so the job below can
        // read it back.
        DataStores.forContext(context).dataStore.edit { it[stringPreferencesKey("name")] = "Ada" }
        val name = ObjectHolder()
        LoadPageJob("name", ContextHolder(context), name, 0).invoke(this)
        println("name = ${name.value}")
    }
}
