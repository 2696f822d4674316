/*
 * Snapshot of one download, returned by BackgroundDownloader's start, resume, getTask and
 * getAllTasks and passed to the progress and state callbacks. The required fields are always
 * filled, while directory, localPath and errorMessage may be null.
 */
package uts.sdk.modules.xtfDownloadtask

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BackgroundDownloadTask (
    @JsonNotNull
    open var taskId: String,
    @JsonNotNull
    open var url: String,
    @JsonNotNull
    open var fileName: String,
    open var directory: String? = null,
    @JsonNotNull
    open var status: String,
    @JsonNotNull
    open var progress: Number,
    @JsonNotNull
    open var totalBytesWritten: Number,
    @JsonNotNull
    open var totalBytesExpected: Number,
    open var localPath: String? = null,
    open var errorMessage: String? = null,
    @JsonNotNull
    open var nativeTaskId: Number,
    @JsonNotNull
    open var updatedAt: Number,
) : UTSObject()
