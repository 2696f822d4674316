/*
 * Checks listener delivery and clearing, the order and persistence of stored tasks, and the
 * restart of a running task by a second start. It also checks that the notification default is
 * stored and applied only to requests that leave it unset.
 */
package uts.sdk.modules.xtfDownloadtask

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenerAndQueryJobsTest : DownloadTestBase() {
	@Test
	fun listenersGetMappedTasksOnTheMainThreadUntilCleared() {
		val stateCallback = recorder(states)
		downloader.onProgressByJs(recorder(progress))
		downloader.onStateChangeByJs(stateCallback)
		// Registering the same callback a second time must leave its cached fnJS untouched.
		val cached = stateCallback.fnJS
		downloader.onStateChangeByJs(stateCallback)
		assertSame(cached, stateCallback.fnJS)
		start("heard")
		awaitStatus("heard", STATUS_COMPLETED)
		assertEquals(STATUS_COMPLETED, states.last().status)
		assertEquals(1.0, progress.last().progress)

		downloader.clearCallbacksByJs()
		start("unheard")
		awaitStatus("unheard", STATUS_COMPLETED)
		assertTrue((states + progress).none { it.taskId == "unheard" })
	}

	@Test
	fun tasksAreStoredNewestFirstAndARepeatedStartRestartsTheTask() {
		start("first")
		awaitStatus("first", STATUS_COMPLETED)
		start("second")
		awaitStatus("second", STATUS_COMPLETED)
		assertEquals(listOf("second", "first"), downloader.getAllTasksByJs().map { it.taskId })
		// Tasks persist as JSON under the key tasks in the xtf_downloadtask_native preferences.
		// This check only looks for each taskId entry.
		val stored = app.getSharedPreferences("xtf_downloadtask_native", Context.MODE_PRIVATE).getString("tasks", "")!!
		assertTrue(stored.contains("\"taskId\":\"first\"") && stored.contains("\"taskId\":\"second\""))

		listen()
		startSlowly("first")
		// Starting first again while it is still running must pause it, queue it anew and complete
		// it once. It must also move first back to the front of the newest-first list.
		start("first")
		chunkDelayMs = 0
		awaitStatus("first", STATUS_COMPLETED)
		val seen = states.filter { it.taskId == "first" }.map { it.status }
		assertTrue(seen.lastIndexOf(STATUS_PAUSED) < seen.lastIndexOf(STATUS_QUEUED))
		assertEquals(1, seen.count { it == STATUS_COMPLETED })
		assertEquals(listOf("first", "second"), downloader.getAllTasksByJs().map { it.taskId })
	}

	@Test
	fun notificationDefaultIsStoredAndAppliesOnlyToRequestsThatLeaveItUnset() {
		assertFalse(downloader.androidNotificationEnabledByJs)
		downloader.androidNotificationEnabledByJs = true
		// A fresh BackgroundDownloader sees true, so the default outlives the object that set it.
		assertTrue(BackgroundDownloader().androidNotificationEnabled)
		start("default-notification")
		start("own-notification", showNotification = false)
		// The request without showNotification takes the stored default true, and the explicit
		// false wins.
		assertEquals(true, BackgroundDownloadNative.getTask("default-notification")!!["showNotification"])
		assertEquals(false, BackgroundDownloadNative.getTask("own-notification")!!["showNotification"])
		awaitStatus("default-notification", STATUS_COMPLETED)
		awaitStatus("own-notification", STATUS_COMPLETED)
	}
}
