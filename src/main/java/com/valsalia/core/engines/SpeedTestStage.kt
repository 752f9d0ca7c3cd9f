/*
 * Lists the stages a speed test reports progress for.
 */
package com.valsalia.core.engines

enum class SpeedTestStage {
    IdlePing,
    Download,
    Upload,
    Finishing;

    /**
     * Lower-camel-case name of each stage, spelled out per constant.
     */
    val rawValue: String
        get() = when (this) {
            IdlePing -> "idlePing"
            Download -> "download"
            Upload -> "upload"
            Finishing -> "finishing"
        }
}
