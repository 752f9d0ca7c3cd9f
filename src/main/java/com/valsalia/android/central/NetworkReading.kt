package com.valsalia.android.central

/** Чтение состояния активной сети. */
interface NetworkReading {

    /** Отпечаток активной сети. */
    fun fingerprint(): String

    /** Идентификатор активной сети. */
    fun identity(): String
}
