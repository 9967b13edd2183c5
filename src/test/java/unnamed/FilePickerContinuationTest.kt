/*
 * Runs handlePickerResult under Robolectric against a real activity and records what it reports
 * through a PickerResult. The tests cover the three ways an Intent carries picked files, error
 * codes for missing or unresolvable results, directory picks, and persisting a lifetime grant.
 */
package unnamed

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilePickerContinuationTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val picked = Uri.fromFile(File(activity.filesDir, "a.txt").apply { writeText("hello") })
    private val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")

    private class Outcome : PickerResult {
        var value: Any? = null
        var code: String? = null

        override fun success(value: Any?) {
            this.value = value
        }

        override fun error(code: String, message: String?) {
            this.code = code
        }
    }

    /**
     * A fresh Outcome per call means only that one result's value or code is seen; request code 0
     * and type any hold unless a test overrides them.
     */
    private fun pick(data: Intent?, details: Map<String?, Any?>? = null, type: String = "any") = Outcome().also {
        FilePickerContinuation().handlePickerResult(data, it, details, activity, 0, type)
    }

    @Test
    fun pickedFilesAreDescribed() {
        // a.txt holds five bytes, so its size is 5.
        val entry = mapOf("name" to "a.txt", "size" to 5L, "uri" to picked.toString())
        assertEquals(listOf(entry), pick(Intent().setData(picked)).value)
        val clip = ClipData.newRawUri("", picked).apply { addItem(ClipData.Item(picked)) }
        // A clip with the raw URI plus one added item yields one entry per item, so two.
        assertEquals(listOf(entry, entry), pick(Intent().apply { clipData = clip }).value)
        // The Bundle is not a Uri and adds no entry.
        val selected = Intent().putParcelableArrayListExtra("selectedItems", arrayListOf(picked, Bundle()))
        assertEquals(listOf(entry), pick(selected).value)
    }

    @Test
    fun missingResultsAreErrors() {
        assertEquals("unknown_activity", pick(null).code)
        assertEquals("unknown_activity", pick(Intent()).code)
        // A file URI whose path does not exist gives unknown_path.
        assertEquals("unknown_path", pick(Intent().setData(Uri.fromFile(File("/none")))).code)
    }

    @Test
    fun directoryGivesTreeUriOrPath() {
        // With a details map a tree URI comes back as is; with none, the primary Download tree
        // maps to the Download folder under external storage, and a tree from another authority is
        // unknown_path.
        assertEquals(tree.toString(), pick(Intent().setData(tree), mapOf(), "dir").value)
        val path = File(Environment.getExternalStorageDirectory(), "Download").path
        assertEquals(path, pick(Intent().setData(tree), type = "dir").value)
        val other = Uri.parse("content://other.documents/tree/home%3Ax")
        assertEquals("unknown_path", pick(Intent().setData(other), type = "dir").code)
    }

    @Test
    fun lifetimeGrantIsPersistedUnlessAutoPersistIsOff() {
        // autoPersist false keeps the lifetime grant from being persisted.
        pick(Intent().setData(picked), mapOf("grant" to "lifetime", "autoPersist" to false))
        assertTrue(activity.contentResolver.persistedUriPermissions.isEmpty())
        val result = pick(Intent().setData(picked), mapOf("grant" to "lifetime", "access" to "readWrite"))
        val permission = activity.contentResolver.persistedUriPermissions.single()
        assertTrue(permission.isReadPermission && permission.isWritePermission)
        assertEquals("readWrite", (result.value as List<*>).filterIsInstance<Map<*, *>>().single()["access"])
    }

    @Test
    fun collectNullItemsLooksAtTheFirstItem() {
        val receiver = Any()
        // An empty list returns the receiver; a list starting with null throws.
        assertSame(receiver, FilePickerContinuation().collectNullItems(listOf(), ArrayList(), receiver))
        assertThrows(NullPointerException::class.java) {
            FilePickerContinuation().collectNullItems(listOf(null, 1), ArrayList(), receiver)
        }
    }
}
