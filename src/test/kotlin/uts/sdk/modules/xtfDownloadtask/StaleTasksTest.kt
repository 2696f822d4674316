/*
 * Seeds the task store with records as an earlier process could have left them, with matching
 * files on disk. It then resets the static initialized flag and builds a new BackgroundDownloader,
 * so the start-up settling runs again over those records.
 */
package uts.sdk.modules.xtfDownloadtask

import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaleTasksTest : DownloadTestBase() {
	/**
	 * Every record claims native id 1001, so the -1 later read for done shows that settling
	 * cleared it.
	 */
	private fun record(taskId: String, status: String) = NativeTaskRecord(
		taskId = taskId, url = url, fileName = "$taskId.bin", directory = "", status = status, nativeTaskId = 1001,
		targetPath = target(taskId).path, tempPath = part(taskId).path
	)

	@Test
	fun firstDownloaderSettlesTasksThatAnEarlierProcessLeftActive() {
		target("done").writeBytes(data)
		part("half").writeBytes(data.copyOf(100))
		target("canceled").writeBytes(data)
		// Expected outcomes: running with a finished target becomes completed, queued with a part
		// file becomes paused, and pausing with neither file becomes failed. Paused and canceled
		// stay as stored.
		NativeTaskStore.saveAll(app, listOf(
			record("done", STATUS_RUNNING), record("half", STATUS_QUEUED), record("lost", STATUS_PAUSING),
			record("paused", STATUS_PAUSED), record("canceled", STATUS_CANCELED)
		))
		// The flag is static and the base class already built a downloader: start again as a new process would.
		(BackgroundDownloadNative::class.java.getDeclaredField("initialized").apply { isAccessible = true }
			.get(null) as AtomicBoolean).set(false)
		BackgroundDownloader()

		val done = downloader.getTaskByJs("done")!!
		assertEquals(listOf(STATUS_COMPLETED, 1.0, target("done").path, -1), listOf(done.status, done.progress, done.localPath, done.nativeTaskId.toInt()))
		assertEquals(STATUS_PAUSED, downloader.getTaskByJs("half")!!.status)
		val lost = downloader.getTaskByJs("lost")!!
		assertEquals(listOf(STATUS_FAILED, "task interrupted before completion"), listOf(lost.status, lost.errorMessage))
		assertEquals(STATUS_PAUSED, downloader.getTaskByJs("paused")!!.status)
		assertEquals(STATUS_CANCELED, downloader.getTaskByJs("canceled")!!.status)
	}
}
