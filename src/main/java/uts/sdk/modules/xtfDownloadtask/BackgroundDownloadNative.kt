/*
 * Exposes the native download API to script callers and keeps each task's stored record in step
 * with its worker. Start, pause, resume and cancel first run the one-time setup. They then write a
 * pause or cancel command to NativeCommandStore or clear it, change the record through
 * NativeTaskStore, start or stop the work through DownloadRuntime, and report the new record
 * through CallbackRegistry. The internal onWorker methods are the worker's side of the same flow:
 * each updates the stored record and emits progress or state only when the task still exists.
 * Records are written to the store before callbacks receive them.
 */
package uts.sdk.modules.xtfDownloadtask

import android.content.Context
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/*
 * The shared preference keys, the status and command strings and small JSON and file helpers
 * below are used by BackgroundDownloadNative, its stores, the foreground service and the
 * notifications. The status strings are the values written to each task record and reported to
 * callbacks.
 */
internal const val PREFS_NAME = "xtf_downloadtask_native"

internal const val TASKS_KEY = "tasks"

internal const val COMMANDS_KEY = "commands"

internal const val DEFAULT_SHOW_NOTIFICATION_KEY = "default_show_notification"

internal const val STATUS_IDLE = "idle"

internal const val STATUS_QUEUED = "queued"

internal const val STATUS_RUNNING = "running"

internal const val STATUS_PAUSING = "pausing"

internal const val STATUS_PAUSED = "paused"

internal const val STATUS_COMPLETED = "completed"

internal const val STATUS_FAILED = "failed"

internal const val STATUS_CANCELED = "canceled"

internal const val STATUS_PAUSE_FAILED = "pause_failed"

internal const val COMMAND_NONE = ""

internal const val COMMAND_PAUSE = "pause"

internal const val COMMAND_CANCEL = "cancel"

internal const val SERVICE_ACTION_REFRESH = "uts.sdk.modules.xtfDownloadtask.action.REFRESH"

internal const val SERVICE_ACTION_STOP = "uts.sdk.modules.xtfDownloadtask.action.STOP"

internal const val SERVICE_EXTRA_TASK_ID = "taskId"

internal const val NOTIFICATION_CHANNEL_ID = "xtf_backgrouddownload_channel"

internal const val NOTIFICATION_CHANNEL_NAME = "后台下载"

internal const val NOTIFICATION_BASE_ID = 47000

internal fun JSONObject.optNullableString(key: String): String? {
	// isNull is true both for a missing key and for an explicit JSON null, so either case returns
	// null rather than a string.
	if (isNull(key)) return null
	return optString(key, null)
}

// Moves by rename when possible, otherwise copies and removes the source.
internal fun copyOrMove(source: File, target: File) {
	// renameTo reports failure by returning false rather than throwing, for example across file
	// systems, and that sends the move to the copy path.
	if (source.renameTo(target)) return
	FileOutputStream(target).use { output ->
		FileInputStream(source).use { input ->
			input.copyTo(output)
		}
	}
	// The source is removed only after the copy has finished without an exception.
	deleteSilently(source)
}

internal fun deleteSilently(file: File) {
	// Any exception from exists or delete is swallowed, and a false result from delete is ignored.
	runCatching {
		if (file.exists()) file.delete()
	}
}

object BackgroundDownloadNative {
	/**
	 * Set by the first ensureInitialized call that finds a context; a call made while the context
	 * is missing leaves it false, so a later call can still run setup.
	 */
	private val initialized = AtomicBoolean(false)

	fun ensureInitialized() {
		val context = appContext() ?: return
		// compareAndSet lets exactly one caller run channel setup and stale-task settling, even
		// when several public calls arrive at once; the lock holds the others until it is done, so
		// none stores a record that the settling would overwrite.
		synchronized(initialized) {
			if (initialized.compareAndSet(false, true)) {
				NotificationHelper.ensureChannel(context)
				normalizeStaleTasks(context)
			}
		}
	}

	fun setDefaultShowNotification(enabled: Boolean) {
		val context = appContext() ?: return
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.edit()
			.putBoolean(DEFAULT_SHOW_NOTIFICATION_KEY, enabled)
			.apply()
	}

	fun getDefaultShowNotification(): Boolean {
		// Without a context this reports false, the same value the stored default has when nothing
		// was ever saved.
		val context = appContext() ?: return false
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.getBoolean(DEFAULT_SHOW_NOTIFICATION_KEY, false)
	}

	fun startDownload(
		taskId: String,
		url: String,
		fileName: String,
		directory: String,
		headers: UTSJSONObject?,
		showNotification: Boolean
	): UTSJSONObject {
		ensureInitialized()
		// Failures here come back as a failed task object that is never stored or emitted, so
		// getTask will not find it afterwards.
		val context = appContext() ?: return createErrorTask(taskId, url, fileName, directory, "application context unavailable")
		if (taskId.isBlank() || url.isBlank()) {
			return createErrorTask(taskId, url, fileName, directory, "invalid taskId or url")
		}
		console.log("xtf-downloadtask startDownload", taskId, url, directory)

		val finalFileName = FileResolver.sanitizeFileName(taskId, fileName, url)
		val baseDir = FileResolver.resolveBaseDir(context, directory)
		val targetFile = File(baseDir, finalFileName)
		// The temp path is the target path plus .part, for example /dir/a.zip gives
		// /dir/a.zip.part.
		val tempFile = File(targetFile.absolutePath + ".part")
		val headersJson = headersToJson(headers)

		// Starting with an existing taskId restarts from nothing: the running work is stopped
		// first and its worker waited for, then both files and any pending command are removed, so
		// an old pause or cancel cannot affect the new run.
		stopActiveDownload(taskId)?.join()
		deleteSilently(targetFile)
		deleteSilently(tempFile)
		NativeCommandStore.clear(context, taskId)

		// A fresh native id is taken on every start; resumeDownload takes a new one too.
		val nextNativeTaskId = DownloadRuntime.nextNativeTaskId()
		val task = NativeTaskRecord(
			taskId = taskId,
			url = url,
			fileName = finalFileName,
			directory = directory,
			showNotification = showNotification,
			status = STATUS_QUEUED,
			progress = 0.0,
			totalBytesWritten = 0L,
			totalBytesExpected = 0L,
			localPath = null,
			errorMessage = null,
			nativeTaskId = nextNativeTaskId,
			updatedAt = System.currentTimeMillis(),
			targetPath = targetFile.absolutePath,
			tempPath = tempFile.absolutePath,
			headersJson = headersJson
		)
		// The record, with its paths and headersJson, is stored before DownloadRuntime.start is
		// called.
		NativeTaskStore.upsert(context, task)
		DownloadRuntime.start(context, taskId, nextNativeTaskId, showNotification)
		console.log("xtf-downloadtask scheduled", taskId, nextNativeTaskId)
		CallbackRegistry.emitState(task)
		return task.toUTSJSONObject()
	}

	fun pauseDownload(taskId: String): Boolean {
		ensureInitialized()
		val context = appContext() ?: return false
		val task = NativeTaskStore.get(context, taskId) ?: return false
		// The pause command is stored before the record turns to pausing and the run is stopped;
		// onWorkerPaused later moves the status on to paused or pause_failed.
		NativeCommandStore.set(context, taskId, COMMAND_PAUSE)
		val updated = NativeTaskStore.update(context, taskId) { current ->
			current.status = STATUS_PAUSING
			current.errorMessage = null
		} ?: task
		stopActiveDownload(taskId)
		CallbackRegistry.emitState(updated)
		return true
	}

	fun resumeDownload(taskId: String): UTSJSONObject? {
		ensureInitialized()
		val context = appContext() ?: return null
		val task = NativeTaskStore.get(context, taskId) ?: return null
		if (task.url.isBlank()) return null
		// Unlike startDownload, no files are deleted here; only the pending command is cleared.
		NativeCommandStore.clear(context, taskId)
		val nextNativeTaskId = DownloadRuntime.nextNativeTaskId()
		val updated = NativeTaskStore.update(context, taskId) { current ->
			current.status = STATUS_QUEUED
			current.errorMessage = null
			current.nativeTaskId = nextNativeTaskId
		} ?: return null
		// The notification choice comes from the stored record, not from the current default.
		DownloadRuntime.start(context, taskId, nextNativeTaskId, task.showNotification)
		CallbackRegistry.emitState(updated)
		return updated.toUTSJSONObject()
	}

	fun cancelDownload(taskId: String): Boolean {
		ensureInitialized()
		val context = appContext() ?: return false
		val task = NativeTaskStore.get(context, taskId) ?: return false
		NativeCommandStore.set(context, taskId, COMMAND_CANCEL)
		// The run is stopped, and its worker waited for, before the record is reset and its files
		// are removed below.
		stopActiveDownload(taskId)?.join()
		val updated = NativeTaskStore.update(context, taskId) { current ->
			current.status = STATUS_CANCELED
			current.errorMessage = null
			current.localPath = null
			current.progress = 0.0
			current.totalBytesWritten = 0L
			current.totalBytesExpected = 0L
			current.nativeTaskId = -1
		} ?: task
		// Paths come from the snapshot taken before the update; the update does not touch the
		// paths, so these are the same files.
		deleteSilently(File(task.tempPath))
		deleteSilently(File(task.targetPath))
		if (task.showNotification) {
			NotificationHelper.cancel(context, taskId)
		}
		CallbackRegistry.emitState(updated)
		// The cancel command stays stored through the stop, file removal and emit, and is cleared
		// only at the end.
		NativeCommandStore.clear(context, taskId)
		return true
	}

	fun getTask(taskId: String): UTSJSONObject? {
		ensureInitialized()
		val context = appContext() ?: return null
		return NativeTaskStore.get(context, taskId)?.toUTSJSONObject()
	}

	fun getAllTasks(): UTSArray<UTSJSONObject> {
		ensureInitialized()
		val context = appContext() ?: return UTSArray()
		val result = UTSArray<UTSJSONObject>()
		// Newest first: a task updated at 2000 ms lists before one updated at 1000 ms.
		NativeTaskStore.getAll(context)
			.sortedByDescending { it.updatedAt }
			.forEach { result.add(it.toUTSJSONObject()) }
		return result
	}

	fun setProgressCallback(callback: (UTSJSONObject) -> Unit) {
		ensureInitialized()
		CallbackRegistry.progressCallback = callback
	}

	fun setStateCallback(callback: (UTSJSONObject) -> Unit) {
		ensureInitialized()
		CallbackRegistry.stateCallback = callback
	}

	fun clearCallbacks() {
		// Unlike the other public calls, this does not run setup.
		CallbackRegistry.clear()
	}

	/**
	 * Called when a run begins; it also records that run's native id on the task.
	 */
	internal fun onWorkerRunning(context: Context, taskId: String, nativeTaskId: Int): NativeTaskRecord? {
		console.log("xtf-downloadtask worker running", taskId, nativeTaskId)
		val updated = NativeTaskStore.update(context, taskId) { task ->
			task.status = STATUS_RUNNING
			task.errorMessage = null
			task.nativeTaskId = nativeTaskId
		}
		if (updated != null) {
			CallbackRegistry.emitState(updated)
		}
		return updated
	}

	internal fun onWorkerProgress(context: Context, taskId: String, bytesWritten: Long, bytesExpected: Long): NativeTaskRecord? {
		val updated = NativeTaskStore.update(context, taskId) { task ->
			task.status = STATUS_RUNNING
			task.totalBytesWritten = bytesWritten
			task.totalBytesExpected = bytesExpected
			// For 250 of 1000 bytes, progress is 0.25. An unknown total of 0 or less gives 0.0,
			// and a count above the total is capped at 1.0.
			task.progress = if (bytesExpected > 0) {
				(bytesWritten.toDouble() / bytesExpected.toDouble()).coerceIn(0.0, 1.0)
			} else {
				0.0
			}
			task.errorMessage = null
		}
		if (updated != null) {
			CallbackRegistry.emitProgress(updated)
		}
		return updated
	}

	internal fun onWorkerPaused(context: Context, taskId: String, errorMessage: String? = null): NativeTaskRecord? {
		val updated = NativeTaskStore.update(context, taskId) { task ->
			task.status = if (errorMessage == null) STATUS_PAUSED else STATUS_PAUSE_FAILED
			task.errorMessage = errorMessage
			task.nativeTaskId = -1
		}
		if (updated != null) {
			CallbackRegistry.emitState(updated)
		}
		return updated
	}

	internal fun onWorkerCompleted(context: Context, taskId: String, localPath: String): NativeTaskRecord? {
		val resultFile = File(localPath)
		// The byte count is read from the finished file; a missing file gives 0.
		val bytes = if (resultFile.exists()) resultFile.length() else 0L
		val updated = NativeTaskStore.update(context, taskId) { task ->
			task.status = STATUS_COMPLETED
			task.progress = 1.0
			task.totalBytesWritten = bytes
			// A known total is kept, and the file size fills it only when none was known, e.g.
			// expected 0 and a 5000-byte file gives 5000 of 5000.
			if (task.totalBytesExpected <= 0L) {
				task.totalBytesExpected = bytes
			}
			task.localPath = localPath
			task.errorMessage = null
			task.nativeTaskId = -1
		}
		if (updated != null) {
			// Progress is emitted before state, so listeners get the final 1.0 progress before the
			// completed state.
			CallbackRegistry.emitProgress(updated)
			CallbackRegistry.emitState(updated)
		}
		return updated
	}

	internal fun onWorkerFailed(context: Context, taskId: String, message: String): NativeTaskRecord? {
		console.log("xtf-downloadtask worker failed", taskId, message)
		val updated = NativeTaskStore.update(context, taskId) { task ->
			task.status = STATUS_FAILED
			task.errorMessage = message
			task.nativeTaskId = -1
		}
		if (updated != null) {
			CallbackRegistry.emitState(updated)
		}
		return updated
	}

	/**
	 * Resets the same fields as cancelDownload, but leaves the files and the command store
	 * untouched.
	 */
	internal fun onWorkerCanceled(context: Context, taskId: String): NativeTaskRecord? {
		val updated = NativeTaskStore.update(context, taskId) { task ->
			task.status = STATUS_CANCELED
			task.errorMessage = null
			task.localPath = null
			task.nativeTaskId = -1
			task.progress = 0.0
			task.totalBytesWritten = 0L
			task.totalBytesExpected = 0L
		}
		if (updated != null) {
			CallbackRegistry.emitState(updated)
		}
		return updated
	}

	// Settles tasks that were still active when the previous process ended, based on the files left on disk.
	private fun normalizeStaleTasks(context: Context) {
		val tasks = NativeTaskStore.getAll(context)
		var changed = false
		// Only queued, running and pausing records are settled; paused, completed, failed and
		// canceled ones stay as stored.
		val activeStates = setOf(STATUS_QUEUED, STATUS_RUNNING, STATUS_PAUSING)
		tasks.forEach { task ->
			if (task.status in activeStates) {
				val hasTempFile = task.tempPath.isNotBlank() && File(task.tempPath).exists()
				val hasTargetFile = task.targetPath.isNotBlank() && File(task.targetPath).exists()
				// A target file takes priority over a temp file, so a task that has both is marked
				// completed.
				when {
					hasTargetFile -> {
						task.status = STATUS_COMPLETED
						task.progress = 1.0
						task.localPath = task.targetPath
					}
					hasTempFile -> {
						task.status = STATUS_PAUSED
					}
					else -> {
						task.status = STATUS_FAILED
						task.errorMessage = "task interrupted before completion"
					}
				}
				task.nativeTaskId = -1
				task.updatedAt = System.currentTimeMillis()
				changed = true
			}
		}
		// Writes once, and only when at least one record changed.
		if (changed) {
			NativeTaskStore.saveAll(context, tasks)
		}
	}

	/**
	 * Numbers are set as Double, and an empty directory becomes null.
	 */
	private fun createErrorTask(taskId: String, url: String, fileName: String, directory: String, message: String): UTSJSONObject {
		return UTSJSONObject().apply {
			set("taskId", taskId)
			set("url", url)
			set("fileName", fileName)
			set("directory", directory.ifEmpty { null })
			set("status", STATUS_FAILED)
			set("progress", 0.0)
			set("totalBytesWritten", 0.0)
			set("totalBytesExpected", 0.0)
			set("localPath", null)
			set("errorMessage", message)
			set("nativeTaskId", -1.0)
			set("updatedAt", System.currentTimeMillis().toDouble())
		}
	}

	private fun headersToJson(headers: UTSJSONObject?): String {
		// A missing header object becomes an empty JSON object. Every value is turned into text
		// with toString, so a number 5 is stored as "5".
		if (headers == null) return "{}"
		val json = JSONObject()
		headers.toMap().forEach { (key, value) ->
			json.put(key.toString(), value.toString())
		}
		return json.toString()
	}

	private fun appContext(): Context? {
		return UTSAndroid.getAppContext()
	}

	internal fun peekAppContext(): Context? = appContext()

	internal fun shouldUseForegroundForTask(context: Context, taskId: String): Boolean {
		// True only when a stored record exists and asked for a notification; an unknown taskId
		// gives false.
		return NativeTaskStore.get(context, taskId)?.showNotification == true
	}

	private fun stopActiveDownload(taskId: String): Thread? {
		return DownloadRuntime.stop(taskId)
	}
}
