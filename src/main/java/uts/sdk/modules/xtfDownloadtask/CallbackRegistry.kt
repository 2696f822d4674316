/*
 * Holds the progress and state listeners and delivers task records to them on the Android main
 * thread. Emitters may run on any thread: each reads its volatile listener once, builds the
 * payload there and posts the call to the main looper, where listener errors are logged rather
 * than thrown.
 */
package uts.sdk.modules.xtfDownloadtask

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

internal object CallbackRegistry {

    @Volatile
    var progressCallback: ((UTSJSONObject) -> Unit)? = null

    @Volatile
    var stateCallback: ((UTSJSONObject) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    fun emitProgress(record: NativeTaskRecord) {
        // Because the listener is read into a local, a clear() after this point still lets this
        // one event through, and a null listener skips building the payload.
        val callback = progressCallback ?: return
        val payload = record.toUTSJSONObject()
        mainHandler.post {
            try {
                callback(payload)
            } catch (error: Throwable) {
                console.log("xtf-downloadtask progress callback error", error.message ?: "unknown")
            }
        }
    }

    fun emitState(record: NativeTaskRecord) {
        val callback = stateCallback ?: return
        val payload = record.toUTSJSONObject()
        mainHandler.post {
            try {
                callback(payload)
            } catch (error: Throwable) {
                console.log("xtf-downloadtask state callback error", error.message ?: "unknown")
            }
        }
    }

    fun clear() {
        progressCallback = null
        stateCallback = null
    }
}
