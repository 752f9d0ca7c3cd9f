package com.valsalia.android.ui

import java.io.IOException

/**
 * Thrown without any request being sent, when access is already known to be revoked.
 */
class CentralAccessBlocked : IOException("a known revocation: no call sent")
