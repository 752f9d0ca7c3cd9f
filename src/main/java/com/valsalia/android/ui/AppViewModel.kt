package com.valsalia.android.ui

import android.content.ContentResolver
import android.os.Build
import android.provider.Settings

import com.google.crypto.tink.subtle.X25519
import com.valsalia.core.logic.LoginFlow

import java.util.Base64

/**
 * The name this phone reports to the account: the one given in system settings, or the model
 * when that setting is empty or cannot be read.
 */
fun deviceNameOf(contentResolver: ContentResolver): String {
    // Any failure to read the setting falls back to the model below, like an unset name.
    val named = try {
        Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
    } catch (_: Exception) {
        // Not being able to read a name is never a reason to not have one.
        null
    }
    return named?.takeIf { it.isNotEmpty() } ?: Build.MODEL
}

/**
 * A fresh X25519 key pair for this device, with the public half encoded for sending.
 */
private fun generateDeviceKey(): LoginFlow.GeneratedKey {
    val private = X25519.generatePrivateKey()
    // A 32-byte public key encodes to 44 characters, ending in one '='.
    val public = X25519.publicFromPrivate(private)
    // Standard Base64 with padding.
    return LoginFlow.GeneratedKey(private, Base64.getEncoder().encodeToString(public))
}
