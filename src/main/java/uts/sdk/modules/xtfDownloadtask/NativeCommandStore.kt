package uts.sdk.modules.xtfDownloadtask

import android.content.Context

import org.json.JSONObject

internal object NativeCommandStore {
	private val lock = Any()

	fun set(context: Context, taskId: String, command: String) {
		synchronized(lock) {
			val sp = context.getSharedPreferences("xtf_downloadtask_native", Context.MODE_PRIVATE)
			val json = JSONObject(sp.getString("commands", "{}") ?: "{}")
			if (command.isEmpty()) {
				json.remove(taskId)
			} else {
				json.put(taskId, command)
			}
			sp.edit().putString("commands", json.toString()).apply()
		}
	}

	fun get(context: Context, taskId: String): String {
		synchronized(lock) {
			val sp = context.getSharedPreferences("xtf_downloadtask_native", Context.MODE_PRIVATE)
			val json = JSONObject(sp.getString("commands", "{}") ?: "{}")
			return json.optString(taskId, "")
		}
	}

	fun clear(context: Context, taskId: String) {
		set(context, taskId, "")
	}
}
