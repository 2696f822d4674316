/*
 * Stand-in for the app runtime's UTSArray: a list with a Number length, push and get by a Number
 * index.
 */
package io.dcloud.uts

class UTSArray<T> : ArrayList<T>() {
	val length: Number
		get() = size

	fun push(item: T) {
		add(item)
	}

	operator fun get(index: Number): T = get(index.toInt())
}
