/*
 * Holds the state of one download task and converts it in two ways. toPersistJson and fromJson
 * round-trip every field through org.json for storage, including targetPath, tempPath and
 * headersJson. toUTSJSONObject builds a narrower view for the UTS side that leaves those three
 * fields out. Keys missing from stored JSON fall back to the same defaults the constructor uses.
 */
package uts.sdk.modules.xtfDownloadtask

import io.dcloud.uts.UTSJSONObject
import org.json.JSONObject

data class NativeTaskRecord(
	val taskId: String,
	var url: String,
	var fileName: String,
	var directory: String,
	var showNotification: Boolean = false,
	var status: String = STATUS_IDLE,
	var progress: Double = 0.0,
	var totalBytesWritten: Long = 0,
	var totalBytesExpected: Long = 0,
	var localPath: String? = null,
	var errorMessage: String? = null,
	var nativeTaskId: Int = -1,
	var updatedAt: Long = System.currentTimeMillis(),
	var targetPath: String = "",
	var tempPath: String = "",
	var headersJson: String = "{}"
) {
	fun toPersistJson(): JSONObject {
		return JSONObject().apply {
			put("taskId", taskId)
			put("url", url)
			put("fileName", fileName)
			put("directory", directory)
			put("showNotification", showNotification)
			put("status", status)
			put("progress", progress)
			put("totalBytesWritten", totalBytesWritten)
			put("totalBytesExpected", totalBytesExpected)
			// JSONObject.NULL keeps the key present with an explicit null, because org.json's put
			// drops a key whose value is null.
			put("localPath", localPath ?: JSONObject.NULL)
			put("errorMessage", errorMessage ?: JSONObject.NULL)
			put("nativeTaskId", nativeTaskId)
			put("updatedAt", updatedAt)
			put("targetPath", targetPath)
			put("tempPath", tempPath)
			put("headersJson", headersJson)
		}
	}

	fun toUTSJSONObject(): UTSJSONObject {
		val json = UTSJSONObject()
		json.set("taskId", taskId)
		json.set("url", url)
		json.set("fileName", fileName)
		// An empty directory is exposed as null rather than "", so callers see no directory
		// instead of a blank one.
		json.set("directory", if (directory.isEmpty()) null else directory)
		json.set("showNotification", showNotification)
		json.set("status", status)
		json.set("progress", progress)
		// Long and Int counters are sent as Double, so 1048576 bytes arrives as 1048576.0.
		json.set("totalBytesWritten", totalBytesWritten.toDouble())
		json.set("totalBytesExpected", totalBytesExpected.toDouble())
		json.set("localPath", localPath)
		json.set("errorMessage", errorMessage)
		json.set("nativeTaskId", nativeTaskId.toDouble())
		json.set("updatedAt", updatedAt.toDouble())
		return json
	}

	companion object {
		/**
		 * Each key missing from the stored object falls back to a default. An entry without
		 * "nativeTaskId" gets -1 and status "idle", and one without "updatedAt" is stamped with
		 * the current time at load.
		 */
		fun fromJson(json: JSONObject): NativeTaskRecord {
			return NativeTaskRecord(
				taskId = json.optString("taskId", ""),
				url = json.optString("url", ""),
				fileName = json.optString("fileName", ""),
				directory = json.optString("directory", ""),
				showNotification = json.optBoolean("showNotification", false),
				status = json.optString("status", STATUS_IDLE),
				progress = json.optDouble("progress", 0.0),
				totalBytesWritten = json.optLong("totalBytesWritten", 0),
				totalBytesExpected = json.optLong("totalBytesExpected", 0),
				localPath = json.optNullableString("localPath"),
				errorMessage = json.optNullableString("errorMessage"),
				nativeTaskId = json.optInt("nativeTaskId", -1),
				updatedAt = json.optLong("updatedAt", System.currentTimeMillis()),
				targetPath = json.optString("targetPath", ""),
				tempPath = json.optString("tempPath", ""),
				headersJson = json.optString("headersJson", "{}")
			)
		}
	}
}
