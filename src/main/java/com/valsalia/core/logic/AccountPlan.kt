package com.valsalia.core.logic

/**
 * The plan ladder a member's account sits on, as the apps see it.
 *
 * Plans are additive: each tier contains the one below it. Admin contains every surface.
 */
object AccountPlan {
    /** The parts of the app a plan may or may not reach. */
    enum class Surface(val rawValue: String) {
        /**
         * Access is decided in allows() by surface, so the order here does not matter.
         */
        Resources("resources"),
        SpeedTest("speedTest"),
        Sharing("sharing"),
        HomeNodes("homeNodes"),
        Laboratory("laboratory"),
        NodeTests("nodeTests"),
    }

    /** The display word for [plan], or null when no plan was given or it is not one we know. */
    fun label(plan: String?): String? = if (plan == null) null else words[plan]

    /** The description of [plan]'s tier, or null when no plan was given or it is not one we know. */
    fun blurb(plan: String?): String? = if (plan == null) null else tiers.plus(adminTier).firstOrNull { it.plan == plan }?.blurb

    /** The plan itself as the wordmark suffix, or null when no plan was given or the value is not one we know. */
    fun wordmarkSuffix(plan: String?): String? = if (plan == null || words[plan] == null) null else plan

    /**
     * plan holds the server value, title the display word and blurb the tier description.
     */
    data class Tier(val plan: String, val title: String, val blurb: String)

    /**
     * Lowest to highest; admin is kept apart in adminTier and is not in this list.
     */
    val tiers: List<Tier> = listOf(
        Tier("basic", "Basic", "Connect through ValsaLia servers in different countries, check which sites open, and test your speed."),
        Tier("pro", "Pro", "Everything in Basic, plus connecting from anywhere through your home internet, via a computer you set up at home."),
        Tier("private", "Private", "Everything in Pro, plus servers ValsaLia runs only for your account and the people you choose."),
    )

    /**
     * blurb() searches tiers plus this one, so admin still gets a description.
     */
    val adminTier: Tier = Tier("admin", "Admin", "Everything in Private, plus testing tools: a log, connection details and server checks.")

    /**
     * Which plans exist, with the word each one carries everywhere it is written. The keys are the values the server sends.
     */
    internal val words: Map<String, String> = mapOf(
        "basic" to "Basic",
        "pro" to "Pro",
        "private" to "Private",
        "admin" to "Admin",
    )
}
