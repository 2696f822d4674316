/*
 * Builds and posts Android status-bar notifications for background download tasks, all on one
 * low-importance channel. ensureChannel creates that channel once. notifyProgress and cancel
 * address a task's notification through notificationId, so each task keeps a single notification
 * that is replaced in place. buildNotification turns a NativeTaskRecord's status and byte counts
 * into text and a progress bar. The bootstrap notification is a placeholder shown before any
 * record exists.
 */
package uts.sdk.modules.xtfDownloadtask

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

internal object NotificationHelper {

    /**
     * Returns early below API 26, where notification channels do not exist. Also returns early if
     * the channel is already registered, so repeated calls are cheap and leave its settings alone.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
            return
        }

        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "后台下载任务通知"
        manager.createNotificationChannel(channel)
    }

    /**
     * Posting again with the same derived id replaces the task's earlier notification rather than
     * adding a new one.
     */
    fun notifyProgress(context: Context, record: NativeTaskRecord) {
        ensureChannel(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId(record.taskId), buildNotification(context, record))
    }

    fun cancel(context: Context, taskId: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notificationId(taskId))
    }

    // Maps a task id into a fixed id range starting at 47000
    fun notificationId(taskId: String): Int {
        // Masking with 0x3FFF keeps the low 14 bits, giving 0..16383 even for negative hash codes,
        // so ids span 47000..63383; for example a hash of -1 gives 16383 + 47000 = 63383.
        return (taskId.hashCode() and 0x3FFF) + NOTIFICATION_BASE_ID
    }

    /**
     * Unlike notifyProgress, this path does not call ensureChannel, so the channel must already
     * exist on API 26 and above.
     */
    fun buildForegroundNotification(context: Context, record: NativeTaskRecord): Notification {
        return buildNotification(context, record)
    }

    /**
     * Uses the task id as the title when it is non-empty, otherwise the fixed fallback title. The
     * notification is ongoing and has no progress bar.
     */
    fun buildBootstrapNotification(context: Context, taskId: String?): Notification {
        ensureChannel(context)
        val resolvedTitle = if (taskId != null && taskId.length > 0) {
            taskId
        } else {
            "后台下载"
        }
        return NotificationCompat.Builder(
            context,
            NOTIFICATION_CHANNEL_ID
        )
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(resolvedTitle)
            .setContentText("正在准备下载服务")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun buildNotification(context: Context, record: NativeTaskRecord): Notification {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var contentIntent: PendingIntent? = null
        if (launchIntent != null) {
            // Using the notification id as the request code gives each task its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a duplicate.
            contentIntent = PendingIntent.getActivity(
                context,
                notificationId(record.taskId),
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentImmutableFlag()
            )
        }

        val progress = if (record.totalBytesExpected > 0) {
            // For example, 512 of 2048 bytes gives 25. If written exceeds expected, say 3000 of
            // 2048, the result is 146, which is clamped to 100.
            val percent = ((record.totalBytesWritten.toDouble() / record.totalBytesExpected.toDouble()) * 100.0).toInt()
            if (percent < 0) 0 else if (percent > 100) 100 else percent
        } else {
            0
        }

        val contentText: String = when (record.status) {
            STATUS_COMPLETED -> "下载完成"
            STATUS_QUEUED -> "等待开始"
            STATUS_PAUSING -> "正在暂停"
            STATUS_PAUSED -> "已暂停"
            STATUS_CANCELED -> "已取消"
            STATUS_FAILED -> {
                // A failed task shows its own error message when it has one, otherwise the generic
                // failure text.
                if (record.errorMessage != null) {
                    record.errorMessage as String
                } else {
                    "下载失败"
                }
            }
            STATUS_RUNNING -> "下载中 ${progress}%"
            else -> "处理中"
        }

        // Only queued, running and pausing tasks are ongoing, so finished, paused, canceled or
        // failed ones can be dismissed.
        val builder = NotificationCompat.Builder(
            context,
            NOTIFICATION_CHANNEL_ID
        )
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(record.fileName)
            .setContentText(contentText)
            .setOngoing(
                record.status == STATUS_QUEUED ||
                    record.status == STATUS_RUNNING ||
                    record.status == STATUS_PAUSING
            )
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent)
        }
        // When the total size is unknown (zero or less), an indeterminate bar is shown instead of
        // 0%.
        if (record.totalBytesExpected > 0) {
            builder.setProgress(100, progress, false)
        } else {
            builder.setProgress(0, 0, true)
        }
        return builder.build()
    }

    private fun pendingIntentImmutableFlag(): Int {
        // FLAG_IMMUTABLE is used only from API 23. Below that the value is 0, leaving just
        // FLAG_UPDATE_CURRENT.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
    }
}
