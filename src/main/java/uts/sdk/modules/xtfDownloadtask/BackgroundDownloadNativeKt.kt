/*
 * Holds the shared preference keys, the status and command strings and small JSON and file helpers
 * used by BackgroundDownloadNative, its stores, the foreground service and the notifications. The
 * status strings are the values written to each task record and reported to callbacks.
 */
package uts.sdk.modules.xtfDownloadtask

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONObject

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
