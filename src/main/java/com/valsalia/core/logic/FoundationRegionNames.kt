package com.valsalia.core.logic

import java.util.Locale

/** ISO region code (upper case) to its English name, for every region the JDK knows. */
val foundationRegionNames: Map<String, String> =
    Locale.getISOCountries().associateWith { Locale("", it).getDisplayCountry(Locale.US) }
