package com.valsalia.core.logic

data class RoadCheckResult(
    val name: String,
    val ownRoad: RoadLeg,
    val direct: RoadLeg,
    val dns: DNSComparison,
) {
    // A target can resolve to several addresses, each on its own road; when they differ,
    // the label reads "mixed:" followed by each road and how many addresses took it.
    fun line(roads: List<RoutePolicyDecision?>): String =
        "$name [${roadLabel(roads)}] → own road: ${ownRoad.caption}" +
            " · direct: ${direct.caption} · DNS: ${dns.caption}"

    companion object {
        /**
         * A null road counts as "road unknown", and so does an empty list; a single shared label
         * is shown as it stands.
         */
        internal fun roadLabel(roads: List<RoutePolicyDecision?>): String {
            val labels = roads.map { it?.label ?: "road unknown" }
            val unique = labels.distinct()
            if (unique.size <= 1) return unique.firstOrNull() ?: "road unknown"

            // Insertion order keeps roads in first-seen order, so [A, B, A] reads "mixed: A ×2, B
            // ×1".
            val counts = LinkedHashMap<String, Int>()
            for (label in labels) counts[label] = (counts[label] ?: 0) + 1

            return "mixed: ${counts.entries.joinToString(", ") { "${it.key} ×${it.value}" }}"
        }
    }
}
