/*
 * Runs resumable HTTP downloads, each on its own worker thread and keyed by taskId. start
 * registers a DownloadHandle in activeHandles before the worker starts, and updateConnection and
 * refreshForegroundIfNeeded act only when the stored handle's nativeTaskId matches, so only the
 * current run of a task can change it. The worker resumes from the temp file's length with a Range
 * request and streams into that file. Before every read it checks NativeCommandStore for pause or
 * cancel, and at end of stream it moves the temp file to the target path. stop and finish both
 * drop the handle, and stoppingTasks makes sure a foreground-service stop is sent only once until
 * onStopHandled clears it.
 */
package uts.sdk.modules.xtfDownloadtask

import android.content.Context
import io.dcloud.uts.console
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

internal object DownloadRuntime {
  /**
   * incrementAndGet makes the first issued id 1001, and the atomic counter keeps ids unique across
   * threads.
   */
  private val nativeTaskIdSeed = AtomicInteger(1000)
  private val activeHandles = ConcurrentHashMap<String, DownloadHandle>()
  /**
   * Used as a set: a taskId stays here from its first stop request until onStopHandled, which
   * blocks repeated stop calls to the service.
   */
  private val stoppingTasks = ConcurrentHashMap<String, Boolean>()

  fun nextNativeTaskId(): Int {
    return nativeTaskIdSeed.incrementAndGet()
  }

  fun start(context: Context, taskId: String, nativeTaskId: Int, showNotification: Boolean) {
    // Stopping any earlier run first, and waiting for its worker to exit, leaves at most one handle
    // and one worker per taskId; the old worker's finish then finds no handle and leaves the new
    // handle alone.
    stop(taskId)?.join()
    val appContext = context.applicationContext
    val worker = Thread {
      execute(appContext, taskId, nativeTaskId)
    }
    worker.name = "xtf-download-$taskId"
    // The handle is stored before worker.start() so the worker's first updateConnection and
    // refresh calls can find it.
    activeHandles[taskId] = DownloadHandle(
      taskId,
      nativeTaskId,
      showNotification,
      worker
    )
    refreshForegroundIfNeeded(appContext, taskId, nativeTaskId, force = true)
    worker.start()
  }

  fun stop(taskId: String): Thread? {
    // Removing the handle first means this worker's later finish call finds no handle and does not
    // remove a handle registered by a newer start.
    val handle = activeHandles.remove(taskId) ?: return null
    runCatching {
      // Disconnecting unblocks a read waiting on the socket; the interrupt is seen at the loop's
      // next isInterrupted check or in the catch block.
      handle.connection?.disconnect()
    }
    runCatching {
      handle.thread.interrupt()
    }
    if (handle.showNotification) {
      val appContext = BackgroundDownloadNative.peekAppContext()
      if (appContext != null) {
        requestStopService(appContext, taskId)
      }
    }
    return handle.thread
  }

  /**
   * Returns the most recently updated stored record among running tasks that show a notification,
   * or null when none qualify.
   */
  fun currentForegroundTask(context: Context): NativeTaskRecord? {
    // Takes a snapshot of the keys because handles can change concurrently; each key is looked up
    // again and skipped if it has gone.
    val activeTaskIds = Collections.list(activeHandles.keys())
    if (activeTaskIds.isEmpty()) {
      return null
    }
    val records = NativeTaskStore.getAll(context)
    return activeTaskIds
      .mapNotNull { taskId ->
        val handle = activeHandles[taskId]
        if (handle == null || !handle.showNotification) {
          null
        } else {
          records.firstOrNull { it.taskId == taskId }
        }
      }
      .sortedByDescending { it.updatedAt }
      .firstOrNull()
  }

  private fun execute(context: Context, taskId: String, nativeTaskId: Int) {
    BackgroundDownloadNative.ensureInitialized()
    val initialRecord = NativeTaskStore.get(context, taskId)
    if (initialRecord == null) {
      console.log("xtf-downloadtask task missing before execute", taskId)
      finish(taskId, nativeTaskId, context)
      return
    }

    // Uses the record returned by onWorkerRunning when it is not null, otherwise the one read from
    // the store.
    var record = BackgroundDownloadNative.onWorkerRunning(context, taskId, nativeTaskId) ?: initialRecord
    refreshForegroundIfNeeded(context, taskId, nativeTaskId, force = true)
    val targetFile = File(record.targetPath)
    val tempFile = File(record.tempPath)
    targetFile.parentFile?.takeIf { !it.exists() }?.mkdirs()

    var connection: HttpURLConnection? = null
    try {
      // The resume point is the temp file's size; e.g. 4096 bytes on disk sends Range bytes=4096-.
      var existingBytes = if (tempFile.exists()) tempFile.length() else 0L
      connection = openConnection(record, existingBytes)
      updateConnection(taskId, nativeTaskId, connection)

      var responseCode = connection.responseCode
      console.log("xtf-downloadtask responseCode", taskId, responseCode)
      // The server ignored the Range request, so restart the download from scratch.
      if (existingBytes > 0 && responseCode == HttpURLConnection.HTTP_OK) {
        deleteSilently(tempFile)
        existingBytes = 0L
        connection.disconnect()
        connection = openConnection(record, existingBytes)
        updateConnection(taskId, nativeTaskId, connection)
        responseCode = connection.responseCode
      }

      // Any non-2xx status, checked after the retry, throws; the catch block reports it as a
      // failure unless a pause or cancel command is stored.
      if (responseCode !in 200..299) {
        throw IOException("http status $responseCode")
      }

      val expectedBytes = resolveExpectedBytes(connection, existingBytes)
      BufferedInputStream(connection.inputStream).use { input ->
        RandomAccessFile(tempFile, "rw").use { output ->
          if (existingBytes <= 0L) {
            output.setLength(0L)
          } else {
            output.seek(existingBytes)
          }

          var completedBytes = existingBytes
          var lastProgressAt = 0L
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

          // An initial progress report is sent only when the total is known; with 0 (unknown), the
          // first report comes from the loop.
          if (expectedBytes > 0) {
            val progressRecord = BackgroundDownloadNative.onWorkerProgress(
              context,
              taskId,
              completedBytes,
              expectedBytes
            )
            if (progressRecord != null) {
              if (progressRecord.showNotification) {
                NotificationHelper.notifyProgress(context, progressRecord)
              }
              refreshForegroundIfNeeded(context, taskId, nativeTaskId)
            }
          }

          // Commands are checked before each read, so a pause or cancel takes effect within one
          // buffer, or once a blocking read returns or fails.
          while (true) {
            val command = NativeCommandStore.get(context, taskId)
            if (command == COMMAND_PAUSE) {
              handlePause(context, taskId)
              break
            }
            if (command == COMMAND_CANCEL) {
              handleCancel(context, taskId, record)
              break
            }
            // An interrupt from stop without a stored cancel command is treated as a pause, so the
            // temp file is kept for a later resume.
            if (Thread.currentThread().isInterrupted) {
              if (NativeCommandStore.get(context, taskId) == COMMAND_CANCEL) {
                handleCancel(context, taskId, record)
              } else {
                handlePause(context, taskId)
              }
              break
            }

            val read = input.read(buffer)
            // A stream that stop's disconnect ended goes back to the interrupt check above instead of
            // completing with a partial file.
            if (read == -1 && Thread.currentThread().isInterrupted) continue
            // At end of stream any existing target is replaced, the stored command is cleared and
            // completion is reported.
            if (read == -1) {
              if (targetFile.exists()) {
                deleteSilently(targetFile)
              }
              copyOrMove(tempFile, targetFile)
              NativeCommandStore.clear(context, taskId)
              val completedRecord = BackgroundDownloadNative.onWorkerCompleted(
                context,
                taskId,
                targetFile.absolutePath
              )
              if (completedRecord?.showNotification == true) {
                NotificationHelper.notifyProgress(context, completedRecord)
              }
              console.log("xtf-downloadtask completed", taskId, targetFile.absolutePath)
              break
            }

            output.write(buffer, 0, read)
            completedBytes += read
            val now = System.currentTimeMillis()
            // Progress is reported at most once per 300 ms; lastProgressAt starts at 0, so the
            // first chunk always reports.
            if (now - lastProgressAt >= 300) {
              val runningRecord = BackgroundDownloadNative.onWorkerProgress(
                context,
                taskId,
                completedBytes,
                expectedBytes
              )
              if (runningRecord != null) {
                if (runningRecord.showNotification) {
                  NotificationHelper.notifyProgress(context, runningRecord)
                }
                refreshForegroundIfNeeded(context, taskId, nativeTaskId)
              }
              lastProgressAt = now
            }
          }
        }
      }
    } catch (e: Throwable) {
      // An exception caused by stop's disconnect or by a stored command is reported as a pause or
      // cancel instead of a failure.
      val command = NativeCommandStore.get(context, taskId)
      when {
        command == COMMAND_CANCEL -> handleCancel(context, taskId, record)
        command == COMMAND_PAUSE || Thread.currentThread().isInterrupted -> handlePause(context, taskId)
        else -> {
          val message = e.message ?: "download failed"
          console.log("xtf-downloadtask execute exception", taskId, message)
          val failedRecord = BackgroundDownloadNative.onWorkerFailed(context, taskId, message)
          if (failedRecord?.showNotification == true) {
            NotificationHelper.notifyProgress(context, failedRecord)
          }
        }
      }
    } finally {
      runCatching { connection?.disconnect() }
      // Runs on every exit path, so the handle and the foreground service are always released for
      // this run.
      finish(taskId, nativeTaskId, context)
    }
  }

  /**
   * Removes the handle only if it belongs to this run. When stop already removed it, the service
   * is still asked to stop if the task uses the foreground.
   */
  private fun finish(taskId: String, nativeTaskId: Int, context: Context) {
    val currentHandle = activeHandles[taskId]
    if (currentHandle == null) {
      if (BackgroundDownloadNative.shouldUseForegroundForTask(context, taskId)) {
        requestStopService(context, taskId)
      }
      return
    }
    if (currentHandle.nativeTaskId != nativeTaskId) {
      return
    }
    activeHandles.remove(taskId)
    if (currentHandle.showNotification) {
      requestStopService(context, taskId)
    }
  }

  private fun requestStopService(context: Context, taskId: String) {
    // putIfAbsent returns null only for the first caller, so the service gets one stop per taskId
    // until onStopHandled.
    if (stoppingTasks.putIfAbsent(taskId, true) == null) {
      DownloadForegroundService.stopTask(context, taskId)
    }
  }

  fun onStopHandled(taskId: String) {
    stoppingTasks.remove(taskId)
  }

  private fun updateConnection(taskId: String, nativeTaskId: Int, connection: HttpURLConnection) {
    val handle = activeHandles[taskId] ?: return
    if (handle.nativeTaskId != nativeTaskId) {
      return
    }
    handle.connection = connection
  }

  private fun refreshForegroundIfNeeded(context: Context, taskId: String, nativeTaskId: Int, force: Boolean = false) {
    val handle = activeHandles[taskId] ?: return
    if (handle.nativeTaskId != nativeTaskId || !handle.showNotification) {
      return
    }
    val now = System.currentTimeMillis()
    // Non-forced refreshes happen at most once per 1.2 s per handle; e.g. after a refresh at t=0,
    // a call at t=900 ms is skipped and one at t=1300 ms goes through.
    if (!force && now - handle.lastServiceRefreshAt < 1_200L) {
      return
    }
    handle.lastServiceRefreshAt = now
    DownloadForegroundService.refresh(context, taskId)
  }

  private fun handlePause(context: Context, taskId: String) {
    NativeCommandStore.clear(context, taskId)
    val pausedRecord = BackgroundDownloadNative.onWorkerPaused(context, taskId)
    if (pausedRecord?.showNotification == true) {
      NotificationHelper.notifyProgress(context, pausedRecord)
    }
    console.log("xtf-downloadtask paused", taskId)
  }

  /**
   * Cancel deletes both the temp and the target file, so a canceled task restarts from zero.
   */
  private fun handleCancel(context: Context, taskId: String, record: NativeTaskRecord) {
    deleteSilently(File(record.tempPath))
    deleteSilently(File(record.targetPath))
    NativeCommandStore.clear(context, taskId)
    BackgroundDownloadNative.onWorkerCanceled(context, taskId)
    if (record.showNotification) {
      NotificationHelper.cancel(context, taskId)
    }
    console.log("xtf-downloadtask canceled", taskId)
  }

  private fun openConnection(record: NativeTaskRecord, existingBytes: Long): HttpURLConnection {
    val connection = URL(record.url).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.instanceFollowRedirects = true
    connection.connectTimeout = 15_000
    connection.readTimeout = 15_000
    // Identity encoding keeps byte counts and Range offsets equal to raw file bytes, which a
    // compressed stream would not.
    connection.setRequestProperty("Accept-Encoding", "identity")

    // Caller headers are applied after the defaults and can replace them; Range is set after them,
    // so it always reflects existingBytes.
    val headers = JSONObject(record.headersJson)
    val keys = headers.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      connection.setRequestProperty(key, headers.optString(key, ""))
    }
    if (existingBytes > 0L) {
      connection.setRequestProperty("Range", "bytes=$existingBytes-")
    }
    connection.connect()
    return connection
  }

  /**
   * Gets the full file size. With Content-Range "bytes 4096-9999/10000" it returns 10000. Without
   * that header, a 206 resume adds the existing bytes to Content-Length, e.g. 4096 + 5904 = 10000.
   * An unknown length gives 0.
   */
  private fun resolveExpectedBytes(connection: HttpURLConnection, resumeBytes: Long): Long {
    val contentRange = connection.getHeaderField("Content-Range")
    // A non-numeric total after "/", such as "*", fails toLongOrNull and gives 0.
    if (!contentRange.isNullOrBlank() && contentRange.contains("/")) {
      return contentRange.substringAfter("/").trim().toLongOrNull() ?: 0L
    }
    val contentLength = connection.contentLengthLong
    if (contentLength <= 0) {
      return 0L
    }
    return if (resumeBytes > 0 && connection.responseCode == HttpURLConnection.HTTP_PARTIAL) {
      resumeBytes + contentLength
    } else {
      contentLength
    }
  }
}
