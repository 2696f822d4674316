/*
 * Works out where a download is saved. The base directory is the app's external Downloads folder,
 * or filesDir/downloads when that is unavailable, and it is created on demand. The file name comes
 * from the caller, then from the URL, then from the task id.
 */
package uts.sdk.modules.xtfDownloadtask

import android.content.Context
import android.os.Environment

import java.io.File
import java.net.URL

internal object FileResolver {
	fun resolveBaseDir(context: Context, directory: String): File {
		val appDownloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
			?: File(context.filesDir, "downloads")
		if (directory.isBlank()) {
			if (!appDownloadDir.exists()) {
				appDownloadDir.mkdirs()
			}
			return appDownloadDir
		}

		val target = File(directory)
		// Relative paths nest under the app folder, so "video/a" becomes appDownloadDir/video/a;
		// absolute paths are used as given.
		val resolved = if (target.isAbsolute) target else File(appDownloadDir, directory)
		if (!resolved.exists()) {
			resolved.mkdirs()
		}
		return resolved
	}

	// Falls back to the last segment of the URL path, then to "<taskId>.bin".
	fun sanitizeFileName(taskId: String, fileName: String, url: String): String {
		val value = fileName.trim()
		if (value.isNotEmpty()) {
			return value
		}
		val urlFileName = try {
			val path = URL(url).path
			val candidate = path.substringAfterLast("/")
			if (candidate.isBlank()) "" else candidate
		} catch (_: Throwable) {
			""
		}
		return if (urlFileName.isNotEmpty()) urlFileName else "$taskId.bin"
	}
}
