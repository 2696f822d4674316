/*
 * Holds one download's parameters for BackgroundDownloader.start; taskId, url and fileName are
 * required, and optional fields left null get defaults inside start.
 */
package uts.sdk.modules.xtfDownloadtask

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class BackgroundDownloadRequest (
    @JsonNotNull
    open var taskId: String,
    @JsonNotNull
    open var url: String,
    @JsonNotNull
    open var fileName: String,
    open var directory: String? = null,
    open var headers: UTSJSONObject? = null,
    open var showNotification: Boolean? = null,
) : UTSObject()
