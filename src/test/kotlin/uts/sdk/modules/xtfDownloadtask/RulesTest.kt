/*
 * Calls FileResolver and NativeTaskRecord directly, without the download server, to pin down their
 * fallback rules.
 */
package uts.sdk.modules.xtfDownloadtask

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
	@Test
	fun fileNamesFallBackToTheUrlThenTheTaskIdAndAbsoluteDirectoriesStayAsGiven() {
		// A blank fileName falls back to the url's last path segment with the query dropped. A url
		// with no segment, or one that does not parse, falls back to taskId plus .bin.
		assertEquals("a.zip", FileResolver.sanitizeFileName("t", " ", "http://host/x/a.zip?q=1"))
		assertEquals("t.bin", FileResolver.sanitizeFileName("t", "", "http://host/"))
		assertEquals("t.bin", FileResolver.sanitizeFileName("t", "", "not a url"))
		val app = RuntimeEnvironment.getApplication()
		val absolute = File(app.filesDir, "absolute")
		assertEquals(absolute, FileResolver.resolveBaseDir(app, absolute.path))
		assertTrue(absolute.isDirectory)
	}

	@Test
	fun storedRecordsKeepTheirNullsAndFillMissingKeysWithDefaults() {
		val record = NativeTaskRecord("t", "u", "f", "", errorMessage = "boom", headersJson = "{\"a\":\"1\"}")
		// A round trip through toPersistJson and fromJson must give an equal record, including its
		// null fields.
		assertEquals(record, NativeTaskRecord.fromJson(JSONObject(record.toPersistJson().toString())))
		val sparse = NativeTaskRecord.fromJson(JSONObject("{\"taskId\":\"t\"}"))
		assertEquals(listOf("idle", -1, "{}", null), listOf(sparse.status, sparse.nativeTaskId, sparse.headersJson, sparse.localPath))
	}
}
