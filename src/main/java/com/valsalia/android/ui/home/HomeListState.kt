package com.valsalia.android.ui.home

/**
 * What the node lists and the node card need from the home list; [BetaHomeList]
 * implements it.
 */
interface HomeListState {
    /** How many rows the list draws for this search. */
    fun rows(query: String): Int

    var onOffered: () -> Unit

    /**
     * Does nothing by default, while BetaHomeList clears its offering.
     */
    fun withdrawOffer() {}
}
