/*
 * Stand-ins for the small runtime types of the app runtime that loads this plugin: UTSObject,
 * JsonNotNull, UTSPromise with toDeferred, UTSCallback, console and the Number operators.
 */
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSObject

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

// An already settled promise, the only kind the plugin makes.
class UTSPromise<T>(val value: T) {
	companion object {
		fun <T> resolve(value: T): UTSPromise<T> = UTSPromise(value)
	}
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = CompletableDeferred(value)

// A script function handed in by the host; fnJS caches the Kotlin function built for it.
abstract class UTSCallback {
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?): Any?
}

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = toDouble() + 1
