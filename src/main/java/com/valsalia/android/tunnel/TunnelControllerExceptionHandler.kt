package com.valsalia.android.tunnel

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The controller's catch-all: a command that throws anything it did not expect lands here.
 */
class TunnelControllerExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    /**
     * Logs only the exception's class name, never its message or stack trace; nothing else happens
     * here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("ExampleTunnel", "a command failed unexpectedly (${exception.javaClass.name})")
    }
}
