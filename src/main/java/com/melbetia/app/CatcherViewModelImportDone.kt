/*
 * Forwards the import result message unchanged to the given completion callback.
 */
package com.melbetia.app

suspend fun importDone(onDone: (String) -> Unit, msg: String) = onDone(msg)
