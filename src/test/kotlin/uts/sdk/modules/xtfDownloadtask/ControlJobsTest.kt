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
		val paused = startAndPause("j3")
		val seen = states.filter { it.taskId == "j3" }.map { it.status }
		assertTrue(seen.indexOf(STATUS_PAUSING) in 0 until seen.lastIndexOf(STATUS_PAUSED))
		assertEquals(-1, paused.nativeTaskId.toInt())
		assertTrue(part("j3").length() > 0)
		assertFalse(target("j3").exists())
		assertFalse(downloader.pauseByJs("unknown"))
	}

	@Test
	fun resumeContinuesFromThePartFileOrRestartsWhenTheServerIgnoresRange() {
		listen()
		for (rangeServed in listOf(true, false)) {
			val taskId = "j4-$rangeServed"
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
		startSlowly("j5")
		assertTrue(downloader.cancelByJs("j5"))
		idleUntil("j5 worker exit") { Thread.getAllStackTraces().keys.none { it.name == "xtf-download-j5" } }
		val canceled = downloader.getTaskByJs("j5")!!
		assertEquals(STATUS_CANCELED, canceled.status)
		assertEquals(0.0, canceled.progress)
		assertEquals(-1, canceled.nativeTaskId.toInt())
		assertFalse(part("j5").exists())
		assertFalse(target("j5").exists())
		assertFalse(downloader.cancelByJs("unknown"))
	}
}
