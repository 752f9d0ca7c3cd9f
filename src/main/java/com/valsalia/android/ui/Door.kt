/*
 * Two fixed choices; declaration order gives Code ordinal 0, Account 1.
 */
package com.valsalia.android.ui

enum class Door { Code, Account }
