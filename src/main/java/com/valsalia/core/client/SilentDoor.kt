package com.valsalia.core.client

import java.io.InterruptedIOException
import java.net.SocketTimeoutException

/**
 * Whether this IO failure is a wire timeout: either a [SocketTimeoutException], or an
 * [InterruptedIOException] whose message is exactly `"timeout"`.
 */
internal fun Throwable.isWireTimeout(): Boolean =
  this is SocketTimeoutException || (this is InterruptedIOException && this.message == "timeout")
