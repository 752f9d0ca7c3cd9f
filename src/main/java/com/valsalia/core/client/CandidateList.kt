package com.valsalia.core.client

/**
 * Ordered list of candidates for reaching Central: the last-known-good one first, then
 * Central's own addresses, the served fronts, the seed fronts and the doubtful fronts,
 * with the VLESS doors either after the served fronts or at the end. Every candidate
 * must have a literal address; URL-form duplicates drop.
 */
public object CandidateList {

    /**
     * Candidates are added in priority order. The seen set keys on the full URL, so the first
     * source to add a URL keeps it along with its tag.
     */
    public fun buildTagged(
        directAddresses: List<String> = emptyList(),
        fronts: List<ControlFront>,
        doubtfulFronts: List<ControlFront> = emptyList(),
        seed: List<ControlFront>,
        lastGood: CentralCandidate?,
        expectedHost: String = "panel.service.example",
        hostHeader: String? = null,
        vlessDoors: List<CentralCandidate> = emptyList(),
        doorsBeforeDoubtful: Boolean = false,
    ): List<TaggedCandidate> {
        val tagged = mutableListOf<TaggedCandidate>()
        val seen = mutableSetOf<String>()

        fun add(candidate: CentralCandidate, source: CandidateSource) {
            // Literal addresses only; the URL form dedupes.
            if (CentralAddressBook.literal(candidate.baseURL.host) == null) return
            // First wins. A remembered candidate that is also a served front stays tagged
            // Remembered.
            if (seen.add(candidate.baseURL.absoluteString)) {
                tagged.add(TaggedCandidate(candidate, source))
            }
        }

        lastGood?.let { add(it, CandidateSource.Remembered) }
        for (raw in directAddresses) {
            // Raw entries that cannot form a candidate are skipped without notice.
            val address = CentralCandidate.address(raw, expectedHost, hostHeader) ?: continue
            add(address, CandidateSource.CentralAddress)
        }
        for (front in fronts) add(front.candidate(expectedHost, hostHeader), CandidateSource.ServedFront)
        // With the flag set, doors go ahead of the seed and doubtful fronts.
        if (doorsBeforeDoubtful) addDoors(vlessDoors, into = tagged)
        for (front in seed) add(front.candidate(expectedHost, hostHeader), CandidateSource.Seed)
        // Doubtful fronts carry the ServedFront tag too, so the tag alone cannot tell them apart
        // from the served fronts above.
        for (front in doubtfulFronts) add(front.candidate(expectedHost, hostHeader), CandidateSource.ServedFront)
        // By default the doors come last.
        if (!doorsBeforeDoubtful) addDoors(vlessDoors, into = tagged)
        return tagged
    }

    /**
     * Same order as buildTagged, with the tags dropped.
     */
    public fun build(
        directAddresses: List<String> = emptyList(),
        fronts: List<ControlFront>,
        doubtfulFronts: List<ControlFront> = emptyList(),
        seed: List<ControlFront>,
        lastGood: CentralCandidate?,
        expectedHost: String = "panel.service.example",
        hostHeader: String? = null,
        vlessDoors: List<CentralCandidate> = emptyList(),
        doorsBeforeDoubtful: Boolean = false,
    ): List<CentralCandidate> =
        buildTagged(
            directAddresses = directAddresses,
            fronts = fronts,
            doubtfulFronts = doubtfulFronts,
            seed = seed,
            lastGood = lastGood,
            expectedHost = expectedHost,
            hostHeader = hostHeader,
            vlessDoors = vlessDoors,
            doorsBeforeDoubtful = doorsBeforeDoubtful,
        ).map { it.candidate }

    /**
     * Doors skip the seen set, so a door whose URL matches an earlier candidate is still added.
     * Doors with no via are dropped.
     */
    private fun addDoors(doors: List<CentralCandidate>, into: MutableList<TaggedCandidate>) {
        for (door in doors) {
            if (door.via == null) continue
            if (CentralAddressBook.literal(door.baseURL.host) == null) continue
            into.add(TaggedCandidate(door, CandidateSource.VlessDoor))
        }
    }
}
