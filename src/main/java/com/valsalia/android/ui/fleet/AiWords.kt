/*
 * Fixed English strings for AI mode's labels, brief states, order preview and prompt sheet.
 */
package com.valsalia.android.ui.fleet

/** AI mode's words. */
internal object AiWords {
    const val AI_MODE = "AI mode"
    const val BRIEF = "Brief"
    const val ORDER = "Order"
    const val MANUAL = "Manual"
    const val SILENT = "silent"
    const val COUNTRIES = "Countries"
    const val EDIT = "Edit"
    const val PROMPT = "Prompt"
    const val VOICE = "Voice"
    const val BRIEF_READING = "Reading your network and what the fleet measured on it"
    const val BRIEF_FAILED = "Couldn't get the brief."
    const val SHOW_BRIEF = "Show the brief"

    const val ASK_AGAIN = "Ask again"
    const val PREVIEW_LINE = "The order the next press will take."
    /**
     * Starts with a space and a middle dot, so it reads as a suffix appended to other text rather
     * than standing alone.
     */
    const val A_NEW_PORT = " · a new port"
    const val NOW = "now"
    const val SHOW_PROMPT = "Show the prompt the model was handed"
    const val COPY = "Copy"
    const val COPIED = "Copied"
    const val DONE = "Done"
    const val FASTEST_NODE = "The fastest node that works"
    /**
     * Differs from SHOW_PROMPT: this is the copy action's label, not the sheet's opener.
     */
    const val COPY_LABEL = "Copy the prompt the model was handed"

    const val GOT_IT = "Got it"

}
