package com.valsalia.android.ui.carry

/** The pill tones the carry views speak. */
enum class CarryTone { Passed, Failed, Ours, Partial, Quiet, Active }
