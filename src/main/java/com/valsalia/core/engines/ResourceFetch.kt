package com.valsalia.core.engines

import kotlin.time.Duration
import okhttp3.Request

/** One timed HTTP exchange with a site; the platform supplies it (OkHttp on the phone). */
interface ResourceFetch {
    /** Sends [request] and answers once the response head arrived, within [timeout] per phase. */
    suspend fun open(request: Request, timeout: Duration): ResourceExchange
}
