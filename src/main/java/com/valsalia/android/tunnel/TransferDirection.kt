package com.valsalia.android.tunnel

/** Which way a transfer moves bytes. */
enum class TransferDirection(val word: String) {
  Down("down"),
  Up("up"),
  ;

  companion object {
    /**
     * A null or unknown word gives null. The match is case-sensitive, so "Down" is not found.
     */
    fun ofWord(word: String?): TransferDirection? = entries.find { it.word == word }
  }
}
