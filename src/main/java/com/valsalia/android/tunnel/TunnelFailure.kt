package com.valsalia.android.tunnel

/**
 * Each word is the text ofWord matches. Renaming one makes that incoming word read as Failed.
 */
enum class TunnelFailure(val word: String) {
  NoSession("no_session"),
  BadRequest("bad_request"),
  Busy("busy"),
  Cancelled("cancelled"),
  Timeout("timeout"),
  SessionEnded("session_ended"),
  NetworkChanged("network_changed"),
  NameFailure("name_failure"),
  Certificate("certificate"),
  Failed("failed");

  companion object {
    // Null or empty is absence, and a word named nowhere above is Failed.
    fun ofWord(word: String?): TunnelFailure? =
      if (word.isNullOrEmpty()) null else entries.firstOrNull { it.word == word } ?: Failed
  }
}
