package com.valsalia.android.crash

/**
 * Набор опций SDK Sentry для краш-репортинга.
 */
data class CrashOptions(
    val debug: Boolean,
    val sendDefaultPii: Boolean,
    val networkEventBreadcrumbs: Boolean,
    val attachScreenshot: Boolean,
    val attachViewHierarchy: Boolean,
    /** `null` — сэмплирование трейсов не задано. */
    val tracesSampleRate: Double?,
    val anr: Boolean,
    val tombstones: Boolean,
    val ndk: Boolean,
    val attachRawTombstone: Boolean,
    val attachAnrThreadDump: Boolean,
    val autoSessionTracking: Boolean,
    val activityLifecycleBreadcrumbs: Boolean,
    val appLifecycleBreadcrumbs: Boolean,
    val appComponentBreadcrumbs: Boolean,
    val systemEventBreadcrumbs: Boolean,
    val userInteractionBreadcrumbs: Boolean,
    val userInteractionTracing: Boolean,
    val activityLifecycleTracing: Boolean,
    val framesTracking: Boolean,
    val logs: Boolean,
    val metrics: Boolean,
    val sendClientReports: Boolean,
    /** Каталог кэша; `null` — не задан. */
    val cacheDirectory: String?,
) {
    /**
     * Only anr, tombstones and cacheDirectory depend on tunnel, and every other option is fixed.
     * For example, of(true).cacheDirectory is "sentry-tunnel" while of(false).cacheDirectory is
     * null. Both modes keep debug, PII sending, screenshots, view hierarchy, NDK, raw tombstones,
     * ANR thread dumps, session tracking, trace sampling, logs and metrics off. Activity, app and
     * component breadcrumbs and client reports stay on.
     */
    companion object {

        /** Каталог кэша в туннельном режиме. */
        const val TUNNEL_CACHE_DIRECTORY = "sentry-tunnel"

        /**
         * Опции для режима [tunnel]: при `tunnel=true` ANR и tombstones выключены, а кэш лежит в
         * [TUNNEL_CACHE_DIRECTORY]; при `tunnel=false` ANR и tombstones включены, каталог кэша не задан.
         */
        fun of(tunnel: Boolean): CrashOptions = CrashOptions(
            debug = false,
            sendDefaultPii = false,
            networkEventBreadcrumbs = false,
            attachScreenshot = false,
            attachViewHierarchy = false,
            tracesSampleRate = null,
            anr = !tunnel,
            tombstones = !tunnel,
            ndk = false,
            attachRawTombstone = false,
            attachAnrThreadDump = false,
            autoSessionTracking = false,
            activityLifecycleBreadcrumbs = true,
            appLifecycleBreadcrumbs = true,
            appComponentBreadcrumbs = true,
            systemEventBreadcrumbs = false,
            userInteractionBreadcrumbs = false,
            userInteractionTracing = false,
            activityLifecycleTracing = false,
            framesTracking = false,
            logs = false,
            metrics = false,
            sendClientReports = true,
            cacheDirectory = TUNNEL_CACHE_DIRECTORY.takeIf { tunnel },
        )
    }
}
