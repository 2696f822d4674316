/*
 * The start: does the app runtime's part under Robolectric, the Android host. It hands the
 * Application to UTSAndroid, starts one download through BackgroundDownloaderByJs with the
 * settings given on the command line, prints each task the listeners get, plays the OS's part for
 * each intent sent to DownloadForegroundService, and prints getAllTasksByJs at the end. Not part
 * of the default test run; the README gives the command.
 */
package uts.sdk.modules.xtfDownloadtask

import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadExample {
	private fun describe(task: BackgroundDownloadTask) =
		"${task.taskId} ${task.status} progress=${task.progress} bytes=${task.totalBytesWritten}/${task.totalBytesExpected}" +
			" localPath=${task.localPath} error=${task.errorMessage}"

	private fun printer(label: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			println("$label: ${describe(args[0] as BackgroundDownloadTask)}")
			return null
		}
	}

	@Test
	fun run() {
		val url = requireNotNull(System.getProperty("url")) { "give the url with -Durl=..." }
		val app = RuntimeEnvironment.getApplication()
		UTSAndroid.appContext = app
		val downloader = BackgroundDownloaderByJs()
		downloader.onProgressByJs(printer("progress"))
		downloader.onStateChangeByJs(printer("state"))
		val started = downloader.startByJs(BackgroundDownloadRequestJSONObject().apply {
			taskId = "example"
			this.url = url
			fileName = System.getProperty("fileName", "")
			directory = System.getProperty("directory")
			showNotification = System.getProperty("showNotification")?.toBoolean()
		})
		println("start: ${started?.let(::describe)}")
		// Runs the posted listener calls, then hands each intent sent to the service to a service that Robolectric builds.
		fun pump(waitMs: Long) {
			Thread.sleep(waitMs)
			shadowOf(Looper.getMainLooper()).idle()
			generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
				val service = Robolectric.buildService(DownloadForegroundService::class.java, intent).create().startCommand(0, 1).get()
				println("service: ${intent.action} ${intent.getStringExtra("taskId")} stoppedBySelf=${shadowOf(service).isStoppedBySelf}")
			}
		}
		val finished = setOf(STATUS_COMPLETED, STATUS_FAILED, STATUS_CANCELED)
		while (downloader.getTaskByJs("example")?.status.let { it != null && it !in finished }) {
			pump(50)
		}
		// The worker sends its last events and the service's stop just after the final status is stored.
		pump(300)
		downloader.getAllTasksByJs().forEach { println("all: ${describe(it)}") }
		downloader.clearCallbacksByJs()
	}
}
