/*
 * Turns the Intent returned by a document picker into a result for the caller, reporting either
 * success with file information, a path or a URI string, or an error code with a message. The
 * Intent has three possible layouts: clip data for multiple picks, a single data URI, or a
 * "selectedItems" extras list. Each layout takes persistable permissions through the companion
 * helper before adding file details. The details map controls the permission grant and the shape
 * of a directory result.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.DocumentsContract
import android.util.Log
import java.util.ArrayList

class FilePickerContinuation {

  // Only the first item is examined: an empty list yields the receiver, a null item fails.
  fun collectNullItems(items: List<Any?>, results: ArrayList<Any?>, receiver: Any?): Any? {
    val iterator = items.iterator()
    if (!iterator.hasNext()) {
      return receiver
    }
    if (iterator.next() == null) {
      throw NullPointerException()
    }
    Checks.fail()
    return null
  }

  /**
   * Exactly one of result.success or result.error is reached on every path, including when
   * processing throws.
   */
  fun handlePickerResult(
    data: Intent?,
    result: PickerResult,
    details: Map<String?, Any?>?,
    context: Activity,
    uriOption: Int,
    type: String
  ) {
    if (data != null) {
      val grant = details?.get("grant") as? String
      val access = details?.get("access") as? String
      // A missing or non-Boolean "autoPersist" entry counts as true, so persisting is on by
      // default.
      val autoPersist = details?.get("autoPersist") as? Boolean ?: true
      // Calling equals on the literal is null-safe, so an absent grant gives false.
      val lifetime = "lifetime".equals(grant)
      val readWrite = "readWrite".equals(access)
      val hasDetails = details != null
      val files = ArrayList<Any?>()
      try {
        val clipData = data.clipData
        if (clipData == null) {
          if (data.data != null) {
            val pickedUri = data.data as Uri
            val processedUri = FileUtils.processUri(context, pickedUri, uriOption)
            // Any type other than "dir" is treated as a file selection.
            if ("dir" != type) {
              Companion.persistUriPermission(lifetime, autoPersist, readWrite, context, data.data as Uri)
              FileUtils.addFileInfo(
                context,
                processedUri,
                files,
                hasDetails,
                readWrite
              )
              // An empty list means addFileInfo could not describe the URI, which is reported as
              // an unknown path.
              if (files.isEmpty()) {
                result.error("unknown_path", "Failed to retrieve path.")
              } else {
                result.success(files)
              }
            } else {
              Companion.persistUriPermission(lifetime, autoPersist, readWrite, context, data.data as Uri)
              // If a details map was given, the caller gets the raw tree URI string instead of a
              // resolved filesystem path.
              if (details != null) {
                val treeUri = data.data as Uri
                result.success(treeUri.toString())
              } else {
                // Converts the tree URI into a document URI for the tree's root so that
                // resolvePath can map it to a path.
                val documentUri = DocumentsContract.buildDocumentUriUsingTree(
                  processedUri,
                  DocumentsContract.getTreeDocumentId(processedUri)
                )
                val path = FileUtils.resolvePath(context, documentUri)
                if (path == null) {
                  result.error("unknown_path", "Failed to retrieve directory path.")
                } else {
                  result.success(path)
                }
              }
            }
          } else {
            // With neither clip data nor a data URI, the selection is expected in the
            // "selectedItems" extras list.
            val extras = data.extras
            if (extras == null || !extras.containsKey("selectedItems")) {
              result.error("unknown_activity", "Unknown activity error, please fill an issue.")
            } else {
              val arrayList =
                if (Build.VERSION.SDK_INT >= 33)
                  BundleHelper.getSelectedItems(extras)
                else
                  extras.getParcelableArrayList<Parcelable>("selectedItems")
              if (arrayList != null) {
                val selectedUris = ArrayList<Uri>()
                // Entries that are not Uri instances are skipped.
                for (item in arrayList) {
                  if (item is Uri) {
                    selectedUris.add(item)
                  }
                }
                for (selectedUri in selectedUris) {
                  Companion.persistUriPermission(lifetime, autoPersist, readWrite, context, selectedUri)
                  FileUtils.addFileInfo(
                    context,
                    selectedUri,
                    files,
                    hasDetails,
                    readWrite
                  )
                }
              }
              // If the list is missing, this still succeeds with an empty list.
              result.success(files)
            }
          }
        } else {
          // For multiple picks, permission is taken on the raw item URI, while file info is built
          // from the processed URI.
          for (index in 0 until clipData.itemCount) {
            val item = clipData.getItemAt(index)
            val itemUri = item.uri
            Companion.persistUriPermission(lifetime, autoPersist, readWrite, context, itemUri)
            FileUtils.addFileInfo(
              context,
              FileUtils.processUri(context, itemUri, uriOption),
              files,
              hasDetails,
              readWrite
            )
          }
          result.success(files)
        }
      } catch (e: OutOfMemoryError) {
        Log.e("FilePickerUtils", "Out of memory while processing selected files.", e)
        result.error("out_of_memory", "Selected files are too large to process.")
      } catch (e: Exception) {
        result.error("file_picker_error", e.message ?: "Unknown error")
      }
    } else {
      // A null Intent, for example from a cancelled picker, is reported as an activity error.
      result.error("unknown_activity", "Unknown activity error, please fill an issue.")
    }
  }

  companion object {
    fun persistUriPermission(
      lifetime: Boolean,
      autoPersist: Boolean,
      readWrite: Boolean,
      context: Activity,
      uri: Uri
    ) {
      // A permission is persisted only when a "lifetime" grant was requested and autoPersist is
      // true.
      if (lifetime && autoPersist) {
        val read = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // For example, readWrite true gives the read flag OR the write flag, and false gives the
        // read flag alone.
        val modeFlags = if (readWrite) read or Intent.FLAG_GRANT_WRITE_URI_PERMISSION else read
        try {
          context.contentResolver.takePersistableUriPermission(uri, modeFlags)
        } catch (securityException: SecurityException) {
          Log.e("FilePickerUtils", "Failed to take persistable URI permission for $uri", securityException)
        }
      }
    }
  }
}
