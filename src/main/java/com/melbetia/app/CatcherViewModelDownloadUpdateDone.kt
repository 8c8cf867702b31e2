/*
 * Passes the downloaded update file, possibly null, straight to the callback.
 */
package com.melbetia.app

import java.io.File

suspend fun downloadUpdateDone(onDownloaded: (File?) -> Unit, file: File?) = onDownloaded(file)
