/*
 * Runtime record that pairs a task with its worker thread, its live HTTP connection and the time
 * of its last service refresh.
 */
package uts.sdk.modules.xtfDownloadtask

import java.net.HttpURLConnection

internal data class DownloadHandle(
	val taskId: String,
	val nativeTaskId: Int,
	val showNotification: Boolean,
	val thread: Thread,
	@Volatile var connection: HttpURLConnection? = null,
	@Volatile var lastServiceRefreshAt: Long = 0
)
