/*
 * Forwards the sync result message, possibly null, unchanged to the callback.
 */
package com.melbetia.app

suspend fun syncDone(onDone: (String?) -> Unit, msg: String?) = onDone(msg)
