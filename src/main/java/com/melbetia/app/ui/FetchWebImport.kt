/*
 * Fetches a web import on the IO dispatcher and returns any thrown exception as a failed Result.
 */
package com.melbetia.app.ui

import com.melbetia.app.song.Imported
import com.melbetia.app.song.WebImport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun fetchWebImport(url: String): Result<Imported> =
    withContext(Dispatchers.IO) { runCatching { WebImport.fetch(url) } }
