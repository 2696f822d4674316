/*
 * Runs a local HttpServer that serves the test array. Volatile switches let each test slow it,
 * make it ignore ranges, fail, require a token or drop the length. Each test gets a fresh
 * BackgroundDownloaderByJs built on the Robolectric Application. Listener calls are recorded into
 * thread-safe lists. The idle helpers pump the main looper so posted callbacks run while a test
 * polls the stored status. setUp must run before any helper, because target and part read app.
 */
package uts.sdk.modules.xtfDownloadtask

import android.app.Application
import android.os.Environment
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Serves `data` on 127.0.0.1 and drives the plugin as the app runtime does, through BackgroundDownloaderByJs.
abstract class DownloadTestBase {
	/**
	 * Each byte is index*31 mod 251, so the bytes vary and a misplaced chunk changes the file. The
	 * 49152 bytes go out in 48 writes of 1024.
	 */
	val data = ByteArray(48 * 1024) { (it * 31 % 251).toByte() }
	@Volatile var chunkDelayMs = 0L
	@Volatile var honorRange = true
	@Volatile var status = 200
	@Volatile var token: String? = null
	@Volatile var chunked = false
	/**
	 * Records every Range header received, in order, even when honorRange is false.
	 */
	val ranges = CopyOnWriteArrayList<String>()
	/**
	 * Port 0 makes the system choose a free port, and url reads it back from the bound address.
	 */
	private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
	val url get() = "http://127.0.0.1:${server.address.port}/data.bin"
	lateinit var app: Application
	lateinit var downloader: BackgroundDownloaderByJs
	val states = CopyOnWriteArrayList<BackgroundDownloadTask>()
	val progress = CopyOnWriteArrayList<BackgroundDownloadTask>()

	@Before
	fun setUp() {
		server.executor = Executors.newCachedThreadPool()
		server.createContext("/") { exchange ->
			val range = exchange.requestHeaders.getFirst("Range")
			if (range != null) ranges.add(range)
			// A header such as bytes=1024- gives from=1024. With honorRange false, the body starts
			// at 0 and no Content-Range is sent.
			val from = if (range != null && honorRange) range.removePrefix("bytes=").removeSuffix("-").toInt() else 0
			when {
				token != null && exchange.requestHeaders.getFirst("X-Token") != token -> exchange.sendResponseHeaders(403, -1)
				status != 200 -> exchange.sendResponseHeaders(status, -1)
				else -> {
					if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${data.size - 1}/${data.size}")
					// A length of 0 makes HttpServer use chunked encoding, so the client learns no
					// total. Otherwise the length is what remains after from, for example 48128
					// when from=1024.
					exchange.sendResponseHeaders(if (from > 0) 206 else 200, if (chunked) 0 else (data.size - from).toLong())
					// Writes fail once the client aborts for a pause or cancel. runCatching
					// swallows that so the exchange is still closed below.
					runCatching {
						exchange.responseBody.use { out ->
							for (offset in from until data.size step 1024) {
								out.write(data, offset, minOf(1024, data.size - offset))
								out.flush()
								if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
							}
						}
					}
				}
			}
			exchange.close()
		}
		server.start()
		app = RuntimeEnvironment.getApplication()
		UTSAndroid.appContext = app
		downloader = BackgroundDownloaderByJs()
	}

	@After
	fun tearDown() {
		downloader.clearCallbacksByJs()
		server.stop(0)
	}

	fun listen() {
		downloader.onProgressByJs(recorder(progress))
		downloader.onStateChangeByJs(recorder(states))
	}

	fun recorder(into: MutableList<BackgroundDownloadTask>) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			// Fails when the downloader delivers a listener call off the main thread.
			assertTrue(Looper.myLooper() == Looper.getMainLooper())
			return into.add(args[0] as BackgroundDownloadTask)
		}
	}

	fun request(taskId: String, url: String = this.url, directory: String? = null, showNotification: Boolean? = null) =
		BackgroundDownloadRequestJSONObject().apply {
			this.taskId = taskId
			this.url = url
			this.fileName = "$taskId.bin"
			this.directory = directory
			this.showNotification = showNotification
			token?.let { value -> headers = UTSJSONObject().apply { set("X-Token", value) } }
		}

	fun start(taskId: String, directory: String? = null, showNotification: Boolean? = null) =
		downloader.startByJs(request(taskId, directory = directory, showNotification = showNotification))

	fun target(taskId: String) = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$taskId.bin")

	fun part(taskId: String) = File(target(taskId).path + ".part")

	// Idles the main looper, so posted listener calls run, until the condition holds.
	fun idleUntil(what: String, condition: () -> Boolean) {
		// The 20-second bound makes a stuck download fail the test instead of hanging it.
		val deadline = System.currentTimeMillis() + 20_000
		while (true) {
			shadowOf(Looper.getMainLooper()).idle()
			if (condition()) return
			if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
			Thread.sleep(10)
		}
	}

	// Waits for the stored status, then a little longer for the worker's last events and its exit.
	fun awaitStatus(taskId: String, vararg statuses: String): BackgroundDownloadTask {
		idleUntil("$taskId ${statuses.joinToString()}") { downloader.getTaskByJs(taskId)?.status in statuses }
		Thread.sleep(50)
		shadowOf(Looper.getMainLooper()).idle()
		return downloader.getTaskByJs(taskId)!!
	}

	// Starts a slowly served download and waits until some bytes have arrived.
	fun startSlowly(taskId: String) {
		// At 40 ms per 1024-byte chunk, the 48 chunks take about two seconds, which leaves time to
		// pause or cancel mid-transfer.
		chunkDelayMs = 40
		start(taskId)
		idleUntil("$taskId bytes") { progress.any { it.taskId == taskId && it.totalBytesWritten.toLong() > 0 } }
	}

	fun startAndPause(taskId: String): BackgroundDownloadTask {
		startSlowly(taskId)
		assertTrue(downloader.pauseByJs(taskId))
		return awaitStatus(taskId, STATUS_PAUSED)
	}
}
