/*
 * Persists all task records as one JSON array string in private SharedPreferences. Every read
 * parses the whole array, and every write replaces it. lock guards each getAll and saveAll call.
 * upsert and update load the full list, change it in memory, then save it back, holding lock
 * throughout so that a worker's update and another task's start don't drop each other's records.
 */
package uts.sdk.modules.xtfDownloadtask

import android.content.Context
import org.json.JSONArray

internal object NativeTaskStore {
	private val lock = Any()

	fun getAll(context: Context): MutableList<NativeTaskRecord> {
		synchronized(lock) {
			// When the key is absent, the "[]" default yields an empty list on first use.
			val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(TASKS_KEY, "[]") ?: "[]"
			val array = JSONArray(raw)
			val list = mutableListOf<NativeTaskRecord>()
			for (i in 0 until array.length()) {
				list.add(NativeTaskRecord.fromJson(array.getJSONObject(i)))
			}
			return list
		}
	}

	fun get(context: Context, taskId: String): NativeTaskRecord? {
		// Returns the first matching record, or null when no record has that id.
		return getAll(context).firstOrNull { it.taskId == taskId }
	}

	fun saveAll(context: Context, records: List<NativeTaskRecord>) {
		synchronized(lock) {
			val array = JSONArray()
			records.forEach { array.put(it.toPersistJson()) }
			// apply commits to memory at once and writes to disk in the background, so the next
			// getAll already sees the new array.
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.edit()
				.putString(TASKS_KEY, array.toString())
				.apply()
		}
	}

	fun upsert(context: Context, record: NativeTaskRecord) {
		synchronized(lock) {
			val list = getAll(context)
			// An existing id is replaced in place, keeping list order. A new id is appended at the
			// end.
			val index = list.indexOfFirst { it.taskId == record.taskId }
			if (index >= 0) {
				list[index] = record
			} else {
				list.add(record)
			}
			saveAll(context, list)
		}
	}

	fun update(context: Context, taskId: String, updater: (record: NativeTaskRecord) -> Unit): NativeTaskRecord? {
		synchronized(lock) {
			val list = getAll(context)
			val index = list.indexOfFirst { it.taskId == taskId }
			// An unknown id returns null and writes nothing.
			if (index < 0) return null
			val record = list[index]
			updater(record)
			// The stamp is set after updater runs, so any updatedAt the updater assigns is
			// overwritten.
			record.updatedAt = System.currentTimeMillis()
			list[index] = record
			saveAll(context, list)
			return record
		}
	}
}
