/*
 * Persists one command string per task inside a single JSON object stored in SharedPreferences.
 * The lock serialises each read-modify-write, so concurrent calls in this process don't overwrite
 * each other's entries.
 */
package uts.sdk.modules.xtfDownloadtask

import android.content.Context

import org.json.JSONObject

internal object NativeCommandStore {
	private val lock = Any()

	fun set(context: Context, taskId: String, command: String) {
		synchronized(lock) {
			val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			val json = JSONObject(sp.getString(COMMANDS_KEY, "{}") ?: "{}")
			// An empty command deletes the entry; get then returns COMMAND_NONE.
			if (command.isEmpty()) {
				json.remove(taskId)
			} else {
				json.put(taskId, command)
			}
			// apply() updates the in-memory preferences at once, so a following get sees the
			// change before the disk write finishes.
			sp.edit().putString(COMMANDS_KEY, json.toString()).apply()
		}
	}

	fun get(context: Context, taskId: String): String {
		synchronized(lock) {
			val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			val json = JSONObject(sp.getString(COMMANDS_KEY, "{}") ?: "{}")
			return json.optString(taskId, COMMAND_NONE)
		}
	}

	fun clear(context: Context, taskId: String) {
		set(context, taskId, COMMAND_NONE)
	}
}
