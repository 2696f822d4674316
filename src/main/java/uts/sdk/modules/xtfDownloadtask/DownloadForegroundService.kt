/*
 * Keeps the app in the foreground while downloads run, driven by refresh and stop intents that the
 * companion helpers send. Each start command first makes sure startForeground has been called with
 * a bootstrap notification, which Android O and later require soon after startForegroundService.
 * It then asks DownloadRuntime for the current foreground task. If there is one, that task's
 * notification takes over; if not, the service leaves the foreground and stops itself. The flags
 * live in the companion object under one lock, so they are shared across service instances.
 */
package uts.sdk.modules.xtfDownloadtask

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class DownloadForegroundService : Service() {
	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		val context = applicationContext
		// A null intent, as with a sticky restart, is handled as a refresh.
		val action = intent?.action ?: SERVICE_ACTION_REFRESH
		val taskId = intent?.getStringExtra(SERVICE_EXTRA_TASK_ID)
		// This runs before the action branch, so even a stop intent meets the foreground deadline.
		ensureForegroundStarted(context, taskId)
		if (action == SERVICE_ACTION_STOP) {
			// A stop without a task id only re-evaluates which task should hold the foreground.
			if (taskId != null) {
				DownloadRuntime.onStopHandled(taskId)
				NotificationHelper.cancel(context, taskId)
			}
			refreshForegroundState(context)
		} else {
			refreshForegroundState(context)
		}
		return START_STICKY
	}

	private fun refreshForegroundState(context: Context) {
		val running = DownloadRuntime.currentForegroundTask(context)
		if (running == null) {
			synchronized(serviceStateLock) {
				// Clearing the flag makes the next start command post a bootstrap notification
				// again.
				isForegroundStarted = false
				currentForegroundNotificationId = NOTIFICATION_BASE_ID
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				stopForeground(STOP_FOREGROUND_REMOVE)
			} else {
				@Suppress("DEPRECATION")
				stopForeground(true)
			}
			stopSelf()
			return
		}
		val notificationId = NotificationHelper.notificationId(running.taskId)
		val notification: Notification = NotificationHelper.buildForegroundNotification(context, running)
		currentForegroundNotificationId = notificationId
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(
				notificationId,
				notification,
				ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
			)
		} else {
			startForeground(notificationId, notification)
		}
	}

	private fun ensureForegroundStarted(context: Context, taskId: String?) {
		synchronized(serviceStateLock) {
			// Only the first command after a reset posts the bootstrap notification; later
			// commands go straight to refreshForegroundState.
			if (isForegroundStarted) {
				return
			}
			// A known task id uses the same id scheme as task notifications, so its notification
			// can later be replaced in place.
			val notificationId = if (taskId != null && taskId.isNotEmpty()) {
				NotificationHelper.notificationId(taskId)
			} else {
				NOTIFICATION_BASE_ID
			}
			val notification: Notification = NotificationHelper.buildBootstrapNotification(context, taskId)
			currentForegroundNotificationId = notificationId
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(
					notificationId,
					notification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
				)
			} else {
				startForeground(notificationId, notification)
			}
			isForegroundStarted = true
		}
	}

	companion object {
		private val serviceStateLock = Any()
		@Volatile
		private var isForegroundStarted: Boolean = false
		@Volatile
		private var currentForegroundNotificationId: Int = NOTIFICATION_BASE_ID

		fun refresh(context: Context, taskId: String) {
			val intent = Intent(context, DownloadForegroundService::class.java).apply {
				action = SERVICE_ACTION_REFRESH
				putExtra(SERVICE_EXTRA_TASK_ID, taskId)
			}
			start(context, intent)
		}

		fun stopTask(context: Context, taskId: String) {
			val intent = Intent(context, DownloadForegroundService::class.java).apply {
				action = SERVICE_ACTION_STOP
				putExtra(SERVICE_EXTRA_TASK_ID, taskId)
			}
			start(context, intent)
		}

		/**
		 * On O and later a background start must go through startForegroundService, which ties
		 * into ensureForegroundStarted.
		 */
		private fun start(context: Context, intent: Intent) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent)
			} else {
				context.startService(intent)
			}
		}
	}
}
