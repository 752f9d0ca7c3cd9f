package com.valsalia.core.client

/**
 * A candidate together with the source it came from.
 */
data class TaggedCandidate(val candidate: CentralCandidate, val source: CandidateSource)
