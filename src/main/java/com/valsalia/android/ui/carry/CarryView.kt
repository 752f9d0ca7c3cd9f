package com.valsalia.android.ui.carry

/** What the Carry mode shows. */
enum class CarryView { Network, Cache, Server }
