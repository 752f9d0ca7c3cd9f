package com.valsalia.android.ui.consent

/**
 * The one-time disclosure of what data the app touches and where it goes.
 *
 * Versioned: accepting records [currentVersion] for this device, and the gate reappears only when
 * that number rises. A fresh install has no stored version.
 */
object DataDisclosure {
  /**
   * Bump this when the gate text changes; the gate then reappears for this device.
   */
  const val currentVersion = 4

  /** The preference key the accepted version is stored under. */
  const val storageKey = "dataDisclosureAcceptedVersion"
}
