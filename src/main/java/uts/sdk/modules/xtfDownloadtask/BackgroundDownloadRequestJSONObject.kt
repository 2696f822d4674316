/*
 * JSON-object form of a start request, which startByJs copies field by field into a
 * BackgroundDownloadRequest.
 */
package uts.sdk.modules.xtfDownloadtask

import io.dcloud.uts.UTSJSONObject

open class BackgroundDownloadRequestJSONObject () : UTSJSONObject() {
    open lateinit var taskId: String
    open lateinit var url: String
    open lateinit var fileName: String
    open var directory: String? = null
    open var headers: UTSJSONObject? = null
    open var showNotification: Boolean? = null
}
