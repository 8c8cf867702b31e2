package com.melbetia.app

// Hand the result message back to the caller.
suspend fun exportDone(onDone: (String?) -> Unit, msg: String?) = onDone(msg)
