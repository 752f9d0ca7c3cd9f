package com.valsalia.core.engines

/**
 * The probe's fixed size and path, and the replies a probe can give.
 */
public object BulkProbe {
    /**
     * Fixed probe size of 4096 bytes, or 4 KiB.
     */
    public const val bytes: Long = 4096L

    public const val path: String = "/fleet-install.sh"

    /**
     * Every probe ends in exactly one of these three.
     */
    public sealed interface Reply {
        /** The probe got its answer, after [ms] milliseconds. */
        public data class Delivered(
            val ms: Long,
        ) : Reply

        /** The probe was made but fell short; [why] says how. */
        public data class Short(
            val why: String,
        ) : Reply

        /** Never asked: something this device needed was missing, as [why] says. */
        public data class NotAttempted(
            val why: String,
        ) : Reply
    }
}
