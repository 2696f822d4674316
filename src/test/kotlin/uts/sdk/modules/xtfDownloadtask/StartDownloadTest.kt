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
		token = "secret"
		listen()
		start("j1", directory = "sub/dir")
		val task = awaitStatus("j1", STATUS_COMPLETED, STATUS_FAILED)
		assertTrue(states.any { it.taskId == "j1" && it.status == STATUS_COMPLETED })
		val file = File(task.localPath!!)
		assertEquals("dir", file.parentFile!!.name)
		assertEquals("sub", file.parentFile!!.parentFile!!.name)
		assertArrayEquals(data, file.readBytes())
		assertEquals(1.0, task.progress)
		assertEquals(data.size.toDouble(), task.totalBytesWritten)
		assertEquals(task.updatedAt, downloader.getTaskByJs("j1")!!.updatedAt)

		val failed = downloader.startByJs(request("j1-blank", url = " "))!!
		assertEquals(STATUS_FAILED, failed.status)
		assertEquals("invalid taskId or url", failed.errorMessage)
		assertNull(downloader.getTaskByJs("j1-blank"))
	}

	@Test
	fun anHttpErrorFailsTheTaskAndLeavesNoFile() {
		status = 404
		start("j10")
		val failed = awaitStatus("j10", STATUS_FAILED, STATUS_COMPLETED)
		assertEquals(STATUS_FAILED, failed.status)
		assertEquals("http status 404", failed.errorMessage)
		assertFalse(target("j10").exists() || part("j10").exists())
	}

	@Test
	fun anUnknownLengthReportsNoProgressUntilTheFinishedFileGivesTheTotal() {
		chunked = true
		listen()
		start("chunked")
		val done = awaitStatus("chunked", STATUS_COMPLETED, STATUS_FAILED)
		assertEquals(data.size.toDouble(), done.totalBytesExpected)
		val running = progress.filter { it.status == STATUS_RUNNING }
		assertTrue(running.isNotEmpty() && running.all { it.progress == 0.0 })
	}
}
