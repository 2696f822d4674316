/*
 * Stand-in for androidx.core's NotificationCompat, which no reachable registry serves: a Builder
 * that hands each call on to android.app.Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
	const val PRIORITY_LOW = -1

	class Builder(context: Context, channelId: String) {
		/**
		 * Unlike NotificationCompat.Builder, which works below API 26, this two-argument
		 * Notification.Builder constructor exists only from API 26.
		 */
		private val builder = Notification.Builder(context, channelId)

		fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

		fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }

		fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }

		fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }

		fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

		fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }

		fun setProgress(max: Int, progress: Int, indeterminate: Boolean) = apply { builder.setProgress(max, progress, indeterminate) }

		@Suppress("DEPRECATION")
		fun setPriority(priority: Int) = apply { builder.setPriority(priority) }

		fun build(): Notification = builder.build()
	}
}
