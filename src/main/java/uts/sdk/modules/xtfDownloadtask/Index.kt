/*
 * Converts loosely typed UTSJSONObject records into BackgroundDownloadTask values and drops
 * records that lack required fields.
 */
package uts.sdk.modules.xtfDownloadtask

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc

fun getTaskStringValue(raw: UTSJSONObject, key: String): String? {
	// An absent key gives null. A present value of another type makes the cast throw instead of
	// returning null.
	return raw[key] as String?
}

fun getTaskNumberValue(raw: UTSJSONObject, key: String): Number? {
	return raw[key] as Number?
}

fun mapBackgroundTask(raw: UTSJSONObject?): BackgroundDownloadTask? {
	if (raw == null) {
		return null
	}
	val taskId = getTaskStringValue(raw, "taskId")
	val url = getTaskStringValue(raw, "url")
	val fileName = getTaskStringValue(raw, "fileName")
	val directory = getTaskStringValue(raw, "directory")
	val status = getTaskStringValue(raw, "status")
	val progress = getTaskNumberValue(raw, "progress")
	val totalBytesWritten = getTaskNumberValue(raw, "totalBytesWritten")
	val totalBytesExpected = getTaskNumberValue(raw, "totalBytesExpected")
	val updatedAt = getTaskNumberValue(raw, "updatedAt")
	// Only directory, localPath, errorMessage and nativeTaskId are optional; if any other field is
	// missing, the whole record is rejected.
	if (taskId == null || url == null || fileName == null || status == null || progress == null || totalBytesWritten == null
		|| totalBytesExpected == null || updatedAt == null) {
		return null
	}
	val localPath = getTaskStringValue(raw, "localPath")
	val errorMessage = getTaskStringValue(raw, "errorMessage")
	val nativeTaskId = getTaskNumberValue(raw, "nativeTaskId")
	return BackgroundDownloadTask(
		taskId = taskId,
		url = url,
		fileName = fileName,
		directory = directory,
		status = status,
		progress = progress,
		totalBytesWritten = totalBytesWritten,
		totalBytesExpected = totalBytesExpected,
		localPath = localPath,
		errorMessage = errorMessage,
		nativeTaskId = nativeTaskId ?: -1,
		updatedAt = updatedAt
	)
}

fun mapBackgroundTaskList(rawList: UTSArray<UTSJSONObject>): UTSArray<BackgroundDownloadTask> {
	val tasks: UTSArray<BackgroundDownloadTask> = UTSArray()
	var index: Number = 0
	// This uses the Number comparison and increment helpers imported from io.dcloud.uts. Rejected
	// records are skipped, so the result can be shorter than rawList.
	while (index < rawList.length) {
		val task = mapBackgroundTask(rawList[index])
		if (task != null) {
			tasks.push(task)
		}
		index++
	}
	return tasks
}
