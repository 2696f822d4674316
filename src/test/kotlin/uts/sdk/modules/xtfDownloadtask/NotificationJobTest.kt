/*
 * Starts one download with showNotification true and one with false. It then reads the shadow
 * NotificationManager and the queue of started service intents. The notified task must leave a
 * finished notification and send intents that begin with REFRESH and end with STOP. Feeding that
 * STOP intent to a service built by Robolectric must leave the foreground and stop the service
 * itself.
 */
package uts.sdk.modules.xtfDownloadtask

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationJobTest : DownloadTestBase() {
	@Test
	fun notificationTasksPostTheirNotificationAndStartThenStopTheForegroundService() {
		val service = app.packageManager.getServiceInfo(ComponentName(app, DownloadForegroundService::class.java), 0)
		// The manifest must declare the service with the dataSync foreground type.
		assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.foregroundServiceType)
		val manager = app.getSystemService(NotificationManager::class.java)!!
		start("notified", showNotification = true)
		awaitStatus("notified", STATUS_COMPLETED)
		assertNotNull(manager.getNotificationChannel("xtf_backgrouddownload_channel"))
		val posted = shadowOf(manager).getNotification(NotificationHelper.notificationId("notified"))
		assertEquals("下载完成", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
		// Draining the started-service queue here means the later null check sees only intents
		// sent for the silent task.
		val intents = generateSequence { shadowOf(app).nextStartedService }.toList()
		assertTrue(intents.all { it.getStringExtra("taskId") == "notified" })
		assertEquals("uts.sdk.modules.xtfDownloadtask.action.REFRESH", intents.first().action)
		assertEquals("uts.sdk.modules.xtfDownloadtask.action.STOP", intents.last().action)

		val controller = Robolectric.buildService(DownloadForegroundService::class.java, intents.last()).create().startCommand(0, 1)
		assertTrue(shadowOf(controller.get()).isForegroundStopped)
		assertTrue(shadowOf(controller.get()).isStoppedBySelf)

		start("silent", showNotification = false)
		awaitStatus("silent", STATUS_COMPLETED)
		assertNull(shadowOf(manager).getNotification(NotificationHelper.notificationId("silent")))
		assertNull(shadowOf(app).nextStartedService)
	}
}
