/*
 * Builds one test tag for each part of the code display by appending a fixed suffix to the given
 * prefix.
 */
package com.valsalia.android.ui.secret

class SecretTags(prefix: String) {
    val mask: String = "$prefix-mask"
    val value: String = "$prefix-value"
    val show: String = "$prefix-show"
    val hide: String = "$prefix-hide"
    val copy: String = "$prefix-copy"
    val share: String = "$prefix-share"
    val square: String = "$prefix-square"

    companion object {
        /**
         * The tags SecretCode uses when none are passed, such as "secret-mask".
         */
        val Default = SecretTags("secret")
    }
}
