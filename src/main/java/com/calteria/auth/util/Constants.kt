/*
 * Holds shared constants: a package prefix, API and SDK version strings, two API endpoint paths
 * and the supported language codes.
 */
package com.calteria.auth.util

interface Constants{
    companion object {
        const val PACKAGE_NAME_PREFIX = "com.calteria.android.auth"

        const val API_MIN_VERSION = "1.0"

        const val X_SDK_VERSION = "1.1"

        internal const val QUEST_ENDPOINT = "/api/v1/quests/current"

        /**
         * The %s is a placeholder to be filled with String.format.
         */
        internal const val PAYMENT_INFO_ENDPOINT = "/api/v1/payments/%s"

        val SUPPORTED_LANGUAGES = listOf("en", "fr", "zh", "ja", "es")
    }
}
