/*
 * Stand-in for the app runtime's UTSJSONObject (the host that loads this plugin can't be had
 * here): a plain key-value object with get and set by key and toMap.
 */
package io.dcloud.uts

open class UTSJSONObject {
	private val values = LinkedHashMap<String, Any?>()

	operator fun get(key: String): Any? = values[key]

	operator fun set(key: String, value: Any?) {
		values[key] = value
	}

	fun toMap(): Map<String, Any?> = values
}
