/*
 * Stand-in for the app runtime's UTSAndroid: the host sets appContext to its Application, and
 * getAppContext returns null until then.
 */
package io.dcloud.uts

import android.app.Application
import android.content.Context

object UTSAndroid {
	var appContext: Application? = null

	fun getAppContext(): Context? = appContext
}
