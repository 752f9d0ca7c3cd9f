@file:JvmName("EgressSplitKt")

package com.valsalia.core.logic

import com.valsalia.core.models.PublicPlace

/** The bare address, followed by its flag and place description when known. */
val PublicPlace.addressLine: String
    get() {
        val parts = listOfNotNull(flag, placeDescription)
        return if (parts.isEmpty()) ip else ip + "" + parts.joinToString(" ")
    }
