/*
 * Checks pause, resume and cancel on a slowly served download. Each test starts the task through
 * the base class helpers and calls the control method. It then idles the main looper until the
 * stored status settles, and inspects the recorded events, the .part file and the target file.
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
class ControlJobsTest : DownloadTestBase() {
	@Test
	fun pauseStopsARunningDownloadAndKeepsItsPartFile() {
		listen()
		val paused = startAndPause("paused")
		val seen = states.filter { it.taskId == "paused" }.map { it.status }
		// PAUSING must be recorded before the last PAUSED. If PAUSING never came, indexOf gives -1
		// and the range check fails.
		assertTrue(seen.indexOf(STATUS_PAUSING) in 0 until seen.lastIndexOf(STATUS_PAUSED))
		assertEquals(-1, paused.nativeTaskId.toInt())
		assertTrue(part("paused").length() > 0)
		assertFalse(target("paused").exists())
		assertFalse(downloader.pauseByJs("unknown"))
	}

	@Test
	fun resumeContinuesFromThePartFileOrRestartsWhenTheServerIgnoresRange() {
		listen()
		for (rangeServed in listOf(true, false)) {
			val taskId = "resumed-$rangeServed"
			// In the second pass the server ignores Range and sends the whole file from offset 0.
			// The completed file still has to equal data, so the downloader must restart rather
			// than append to the part file.
			honorRange = rangeServed
			startAndPause(taskId)
			val partLength = part(taskId).length()
			chunkDelayMs = 0
			assertEquals(STATUS_QUEUED, downloader.resumeByJs(taskId)!!.status)
			val done = awaitStatus(taskId, STATUS_COMPLETED, STATUS_FAILED)
			assertEquals("bytes=$partLength-", ranges.last())
			assertArrayEquals(data, File(done.localPath!!).readBytes())
		}
		assertNull(downloader.resumeByJs("unknown"))
	}

	@Test
	fun cancelStopsTheWorkerAndRemovesBothFiles() {
		listen()
		startSlowly("canceled")
		assertTrue(downloader.cancelByJs("canceled"))
		// Cancel can return before the worker thread exits. Waiting for the thread named
		// xtf-download-canceled to vanish keeps the file checks from racing with it.
		idleUntil("canceled worker exit") { Thread.getAllStackTraces().keys.none { it.name == "xtf-download-canceled" } }
		val canceled = downloader.getTaskByJs("canceled")!!
		assertEquals(STATUS_CANCELED, canceled.status)
		assertEquals(0.0, canceled.progress)
		assertEquals(-1, canceled.nativeTaskId.toInt())
		assertFalse(part("canceled").exists())
		assertFalse(target("canceled").exists())
		assertFalse(downloader.cancelByJs("unknown"))
	}
}
