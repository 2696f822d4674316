/*
 * Adapts BackgroundDownloader for calls from JavaScript: each ByJs member forwards to the matching
 * inherited member and converts types where the JS side differs. startByJs copies a JSON-object
 * request into a BackgroundDownloadRequest, the permission promise becomes a Deferred for suspend
 * callers, and UTSCallback listeners become Kotlin function types. Because it inherits, building
 * one also runs the parent's native initialization.
 */
package uts.sdk.modules.xtfDownloadtask

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

open class BackgroundDownloaderByJs () : BackgroundDownloader() {

    /**
     * Nullable fields pass through unchanged so start still applies its own defaults, while the
     * lateinit fields throw if the JS object never set them.
     */
    open fun startByJs(request: BackgroundDownloadRequestJSONObject): BackgroundDownloadTask? {
        return start(BackgroundDownloadRequest(
            taskId = request.taskId,
            url = request.url,
            fileName = request.fileName,
            directory = request.directory,
            headers = request.headers,
            showNotification = request.showNotification
        ))
    }
    // Android only. Default notification visibility for requests that leave showNotification unset.
    open var androidNotificationEnabledByJs: Boolean
        get() = androidNotificationEnabled
        set(value) {
            androidNotificationEnabled = value
        }
    // HarmonyOS kept as a no-op compatibility getter. Always returns false.
    open var harmonyNotificationEnabledByJs: Boolean
        get() = harmonyNotificationEnabled
        set(value) {
            harmonyNotificationEnabled = value
        }
    // iOS kept as a no-op compatibility getter. Always returns false.
    open var iOSResultNotificationEnabledByJs: Boolean
        get() = iOSResultNotificationEnabled
        set(value) {
            iOSResultNotificationEnabled = value
        }
    // HarmonyOS kept as a no-op compatibility method. Always resolves to false.
    open suspend fun requestHarmonyNotificationPermissionByJs(): Deferred<Boolean> {
        return requestHarmonyNotificationPermission().toDeferred()
    }
    // HarmonyOS kept as a no-op compatibility method. Always returns false.
    open fun isHarmonyNotificationPermissionEnabledByJs(): Boolean {
        return isHarmonyNotificationPermissionEnabled()
    }
    open fun pauseByJs(taskId: String): Boolean {
        return pause(taskId)
    }
    open fun resumeByJs(taskId: String): BackgroundDownloadTask? {
        return resume(taskId)
    }
    open fun cancelByJs(taskId: String): Boolean {
        return cancel(taskId)
    }
    open fun getTaskByJs(taskId: String): BackgroundDownloadTask? {
        return getTask(taskId)
    }
    open fun getAllTasksByJs(): UTSArray<BackgroundDownloadTask> {
        return getAllTasks()
    }
    open fun onProgressByJs(callback: UTSCallback) {
        // Reuses the function cached in callback.fnJS when present; otherwise it builds a wrapper
        // that invokes the UTSCallback and caches it, so registering one UTSCallback twice hands
        // onProgress the same function object. The cast makes the cached value fit the expected
        // function type.
        onProgress((callback.fnJS ?: fun(task: BackgroundDownloadTask){
            callback.invoke(task)
        }.also {
            callback.fnJS = it
        }) as (task: BackgroundDownloadTask) -> Unit)
    }
    open fun onStateChangeByJs(callback: UTSCallback) {
        // Same caching through callback.fnJS as onProgressByJs, for state changes.
        onStateChange((callback.fnJS ?: fun(task: BackgroundDownloadTask){
            callback.invoke(task)
        }.also {
            callback.fnJS = it
        }) as (task: BackgroundDownloadTask) -> Unit)
    }
    open fun clearCallbacksByJs() {
        clearCallbacks()
    }
}
