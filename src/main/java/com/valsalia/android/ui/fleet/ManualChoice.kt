/*
 * The manual pick: a country, and whether connecting goes by country.
 */
package com.valsalia.android.ui.fleet

interface ManualChoice {
    var country: String?
    var byCountry: Boolean
}
