/*
 * Enumerates three plain constants, Dial, Wait and Reconcile, carrying no data.
 */
package com.valsalia.android.tunnel

enum class AfterDeath { Dial, Wait, Reconcile }
