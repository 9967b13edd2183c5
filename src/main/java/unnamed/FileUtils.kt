package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** A file to write, until closed; its companion describes the files that a picker returns. */
open class FileUtils(@JvmField val file: File) {

    /**
     * Set once the file has been written.
     */
    @JvmField
    val closed = AtomicBoolean()

    companion object {
        /** The Uri that describes a pick: the picked Uri itself, whatever the option. */
        fun processUri(context: Context, uri: Uri, option: Int): Uri = uri

        /**
         * Appends one entry for the file at uri: its name, size and Uri, and with details the
         * access asked for. Nothing is appended for a file that can't be found.
         */
        fun addFileInfo(context: Context, uri: Uri, files: ArrayList<Any?>, withDetails: Boolean, readWrite: Boolean) {
            // file: Uris are read from the filesystem; any other Uri is read through the content
            // resolver.
            val (name, size) = if (uri.scheme == ContentResolver.SCHEME_FILE) {
                // A Uri with no path adds nothing.
                val file = File(uri.path ?: return)
                if (!file.exists()) return
                file.name to file.length()
            } else {
                val columns = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
                // A null cursor or an empty row adds nothing; use closes the cursor either way.
                context.contentResolver.query(uri, columns, null, null, null)?.use {
                    // Columns come back in the order asked: 0 is the name, 1 the size.
                    if (it.moveToFirst()) it.getString(0) to it.getLong(1) else null
                } ?: return
            }
            val info = linkedMapOf<String, Any?>("name" to name, "size" to size, "uri" to uri.toString())
            if (withDetails) info["access"] = if (readWrite) "readWrite" else "read"
            files.add(info)
        }

        /** The filesystem path of a document on external storage, or null for any other document. */
        fun resolvePath(context: Context, documentUri: Uri): String? {
            if (documentUri.authority != "com.android.externalstorage.documents") return null
            // limit = 2 keeps colons in the path. "primary:Download/a.txt" gives the external
            // storage path plus "/Download/a.txt", and "1234-5678:Music" gives
            // "/storage/1234-5678/Music".
            val parts = DocumentsContract.getDocumentId(documentUri).split(":", limit = 2)
            val root = if (parts[0] == "primary") Environment.getExternalStorageDirectory().path else "/storage/" + parts[0]
            // An id with an empty or missing path part gives the volume root.
            return if (parts.size > 1 && parts[1].isNotEmpty()) "$root/${parts[1]}" else root
        }
    }
}

/** Where a picker's result goes; the caller hands it in. */
interface PickerResult {
    fun success(value: Any?)

    fun error(code: String, message: String?)
}

object BundleHelper {
    fun getSelectedItems(bundle: Bundle): ArrayList<Parcelable>? =
        bundle.getParcelableArrayList("selectedItems", Parcelable::class.java)
}

object Checks {
    fun fail(): Nothing = throw IllegalStateException()
}
