package com.valsalia.core.config

import java.time.Instant

/**
 * The one Russia-list state the refresher reads and writes on an external provider.
 */
interface SplitRoutesStamp {
    /**
     * null means never fetched, which shouldRefresh treats as due.
     */
    var splitRoutesLastFetched: Instant?
}
