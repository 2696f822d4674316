/*
 * Runs full downloads against the local server and checks the saved file, the sent headers, the
 * progress figures and the failure paths.
 */
package uts.sdk.modules.xtfDownloadtask

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartDownloadTest : DownloadTestBase() {
	@Test
	fun startDownloadsTheFileWithItsHeadersAndRejectsABlankUrl() {
		// The server answers 403 unless X-Token equals this value. request copies the token into
		// the headers, so completion proves the headers were sent.
		token = "secret"
		listen()
		// The relative directory sub/dir must show up as the saved file's last two parent folders.
		start("started", directory = "sub/dir")
		val task = awaitStatus("started", STATUS_COMPLETED, STATUS_FAILED)
		assertTrue(states.any { it.taskId == "started" && it.status == STATUS_COMPLETED })
		val file = File(task.localPath!!)
		assertEquals("dir", file.parentFile!!.name)
		assertEquals("sub", file.parentFile!!.parentFile!!.name)
		assertArrayEquals(data, file.readBytes())
		assertEquals(1.0, task.progress)
		assertEquals(data.size.toDouble(), task.totalBytesWritten)
		assertEquals(task.updatedAt, downloader.getTaskByJs("started")!!.updatedAt)

		val failed = downloader.startByJs(request("blank", url = " "))!!
		assertEquals(STATUS_FAILED, failed.status)
		assertEquals("invalid taskId or url", failed.errorMessage)
		// A rejected start returns a failed task but stores nothing.
		assertNull(downloader.getTaskByJs("blank"))
	}

	@Test
	fun anHttpErrorFailsTheTaskAndLeavesNoFile() {
		status = 404
		start("missing")
		val failed = awaitStatus("missing", STATUS_FAILED, STATUS_COMPLETED)
		assertEquals(STATUS_FAILED, failed.status)
		assertEquals("http status 404", failed.errorMessage)
		assertFalse(target("missing").exists() || part("missing").exists())
	}

	@Test
	fun anUnknownLengthReportsNoProgressUntilTheFinishedFileGivesTheTotal() {
		// With chunked on, the client gets no length, so running progress must stay 0.0.
		// totalBytesExpected must then come from the finished file's size, 49152.
		chunked = true
		listen()
		start("chunked")
		val done = awaitStatus("chunked", STATUS_COMPLETED, STATUS_FAILED)
		assertEquals(data.size.toDouble(), done.totalBytesExpected)
		val running = progress.filter { it.status == STATUS_RUNNING }
		assertTrue(running.isNotEmpty() && running.all { it.progress == 0.0 })
	}
}
