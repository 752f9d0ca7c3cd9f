package com.valsalia.android.tunnel

/**
 * Why traffic left outside the tunnel, each reason with the word it is written as.
 */
enum class OffTunnel(val word: String) {
    DirectNotRussian("direct_not_russian"),
    RussianDirect("russian_direct"),
    Lan("lan"),
    Ipv6("ipv6"),
    NotRouted("not_routed"),
    Resolver("resolver"),
    ;

    /**
     * Each word is held by one entry only; a null word matches none.
     */
    companion object {
        /** The entry written as [word], or null when no entry is. */
        fun ofWord(word: String?): OffTunnel? = entries.find { it.word == word }
    }
}
