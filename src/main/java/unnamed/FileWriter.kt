/*
 * Writes a value to the file as a suspend-style function, using PreferencesSerializer over a
 * buffered writer. It then syncs the file descriptor and closes the stream. writeTo reuses a
 * WriteContinuation on resume and creates one on first entry: label 0 opens the stream and writes,
 * and label 1 continues with the saved stream. The stream is closed with the error as cause on
 * failure and with null on success.
 */
package unnamed

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.io.File
import java.io.FileOutputStream

class FileWriter(file: File) : FileUtils(file) {

    fun writeTo(value: Any?, continuation: ContinuationImpl): Any? {
        val frame: WriteContinuation
        // A WriteContinuation whose label has the sign bit set is a resume of this call, so the
        // bit is cleared and its saved state reused. Any other continuation gets a new frame.
        if (continuation is WriteContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            frame = continuation
            frame.label -= Int.MIN_VALUE
        } else {
            frame = WriteContinuation(this, continuation)
        }
        val result = frame.result
        val label = frame.label
        val stream: FileOutputStream
        val closeable: FileOutputStream
        when (label) {
            0 -> {
                CoroutineUtils.throwOnFailure(result)
                // Writing is refused once closed is set; no stream is opened in that case.
                if (closed.get()) {
                    error("This scope has already been closed.")
                    return null
                }
                stream = FileOutputStream(file)
                closeable = stream
            }
            1 -> {
                stream = frame.stream
                closeable = frame.closeable
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }

        try {
            if (label == 0) {
                val writer = BufferedWriter(OutputStreamWriter(stream))
                // The stream and label 1 are saved in the frame before writeValue, so a later
                // entry with label 1 finds the same stream to sync and close.
                frame.closeable = stream
                frame.stream = stream
                frame.label = 1
                PreferencesSerializer.writeValue(value, writer)
            } else {
                CoroutineUtils.throwOnFailure(result)
            }
            stream.fd.sync()
        } catch (e: Throwable) {
            // The caught error is rethrown after closeFinally has closed the stream with that
            // error as the cause.
            try {
                throw e
            } finally {
                CoroutineHelpers.closeFinally(closeable, e)
            }
        }
        CoroutineHelpers.closeFinally(closeable, null)
        return Unit
    }

}
