/*
 * Kotlin facade over BackgroundDownloadNative: each method forwards to a native call and turns the
 * returned records into BackgroundDownloadTask through mapBackgroundTask or mapBackgroundTaskList.
 * The init block calls ensureInitialized when an instance is built, before any of its methods can
 * run, and all instances drive the same BackgroundDownloadNative. Listeners go in through
 * setProgressCallback and setStateCallback, and clearCallbacks removes both.
 */
package uts.sdk.modules.xtfDownloadtask

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise

open class BackgroundDownloader () {
    /**
     * Fills the optional fields before the native call: a null directory becomes an empty string,
     * and a null showNotification takes the current default, so changing
     * androidNotificationEnabled affects only requests that leave it unset.
     */
    open fun start(request: BackgroundDownloadRequest): BackgroundDownloadTask? {
        return mapBackgroundTask(BackgroundDownloadNative.startDownload(
            taskId = request.taskId,
            url = request.url,
            fileName = request.fileName,
            directory = request.directory ?: "",
            headers = request.headers,
            showNotification = request.showNotification ?: BackgroundDownloadNative.getDefaultShowNotification()
        ))
    }
    // Android only. Default notification visibility for requests that leave showNotification unset.
    open var androidNotificationEnabled: Boolean
        get() = BackgroundDownloadNative.getDefaultShowNotification()
        set(value) = BackgroundDownloadNative.setDefaultShowNotification(value)
    // HarmonyOS kept as a no-op compatibility getter. Always returns false.
    open var harmonyNotificationEnabled: Boolean
        get() = false
        set(_value) = Unit
    // iOS kept as a no-op compatibility getter. Always returns false.
    open var iOSResultNotificationEnabled: Boolean
        get() = false
        set(_value) = Unit
    // HarmonyOS kept as a no-op compatibility method. Always resolves to false.
    open fun requestHarmonyNotificationPermission(): UTSPromise<Boolean> {
        return UTSPromise.resolve(false)
    }
    // HarmonyOS kept as a no-op compatibility method. Always returns false.
    open fun isHarmonyNotificationPermissionEnabled(): Boolean {
        return false
    }
    /**
     * Returns the native Boolean as is with no task snapshot, so callers use getTask to read the
     * task afterwards.
     */
    open fun pause(taskId: String): Boolean {
        return BackgroundDownloadNative.pauseDownload(taskId)
    }
    open fun resume(taskId: String): BackgroundDownloadTask? {
        return mapBackgroundTask(BackgroundDownloadNative.resumeDownload(taskId))
    }
    open fun cancel(taskId: String): Boolean {
        return BackgroundDownloadNative.cancelDownload(taskId)
    }
    open fun getTask(taskId: String): BackgroundDownloadTask? {
        return mapBackgroundTask(BackgroundDownloadNative.getTask(taskId))
    }
    open fun getAllTasks(): UTSArray<BackgroundDownloadTask> {
        return mapBackgroundTaskList(BackgroundDownloadNative.getAllTasks())
    }
    /**
     * Wraps the callback so each native record is mapped first, and a record that maps to null
     * never reaches the caller.
     */
    open fun onProgress(callback: (task: BackgroundDownloadTask) -> Unit) {
        BackgroundDownloadNative.setProgressCallback({ task ->
            val mappedTask = mapBackgroundTask(task)
            if (mappedTask != null) {
                callback(mappedTask)
            }
        })
    }
    /**
     * Same wrapping as onProgress, for state changes.
     */
    open fun onStateChange(callback: (task: BackgroundDownloadTask) -> Unit) {
        BackgroundDownloadNative.setStateCallback({ task ->
            val mappedTask = mapBackgroundTask(task)
            if (mappedTask != null) {
                callback(mappedTask)
            }
        })
    }
    open fun clearCallbacks() {
        BackgroundDownloadNative.clearCallbacks()
    }
    init {
        BackgroundDownloadNative.ensureInitialized()
    }
}
