/*
 * Extension helpers that resolve a string resource in a chosen locale, hash a string with a named
 * digest algorithm and show a toast.
 */
package com.calteria.auth.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.widget.Toast
import androidx.annotation.StringRes
import java.security.MessageDigest
import java.util.Locale

fun Context.getLocalizedString(@StringRes resId: Int, locale: Locale): String {
    // Below API 17, createConfigurationContext is unavailable, so the string comes from the
    // current locale.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return getString(resId)
    }
    // Works on a copy so that the context's own configuration keeps its locale.
    val config = Configuration(resources.configuration)
    config.setLocale(locale)
    return createConfigurationContext(config).getString(resId)
}

fun String.hash(algorithm: String): ByteArray {
    // toByteArray encodes as UTF-8, and an unknown algorithm name makes getInstance throw
    // NoSuchAlgorithmException.
    return MessageDigest.getInstance(algorithm).digest(toByteArray())
}

fun String.sha256(): ByteArray = hash("SHA-256")

fun Context.showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}
