/*
 * Builds the strings the sign-in flow needs: an authorize URL carrying a PKCE code challenge, an
 * app-scheme redirect URI and a web logout URL. It also reads the access key string resource and a
 * whitelabel id from the manifest meta-data. Every function is stateless and uses only its
 * arguments or the given Context.
 */
package com.calteria.auth.util

import android.content.Context
import android.content.pm.PackageManager
import com.calteria.auth.R
import java.util.Locale

object AuthUtil {
    private const val AUTH_URL_FORMAT =
        "%s%scode_challenge=%s&redirect_uri=%s&client_id=%s&locale=%s&force_registration=%s&code_challenge_method=S256&response_type=code&disclaimer=none"
    private const val WEB_LOGOUT_URL_FORMAT = "%s/logout?token=%s&redirect_uri=%s"


    fun buildAuthUrl(
        authorizeUrl: String,
        codeChallenge: String,
        redirectUri: String,
        clientId: String,
        locale: Locale,
        forceRegistration: String
    ): String {
        return authorizeUrl.run {
            // If the authorize URL already has a query, the parameters are joined with & rather
            // than a second ?. For example, a base ending in ?a=1 becomes ?a=1&code_challenge=...
            // Values are inserted as given, without URL encoding, and the Locale is formatted by
            // its toString, such as en_US.
            val separator = if (contains("?")) "&" else "?"
            String.format(AUTH_URL_FORMAT, this, separator, codeChallenge, redirectUri, clientId, locale, forceRegistration)
        }
    }

    fun buildRedirectUri(ctx: Context): String {
        val redirectPath = ctx.getString(R.string.com_calteria_sdk_redirect_host)
        return "${ctx.packageName}://$redirectPath"
    }

    fun buildWebLogoutUrl(baseUrl: String, token: String, redirectUri: String): String {
        return String.format(WEB_LOGOUT_URL_FORMAT, baseUrl, token, redirectUri)
    }

    fun getAccessKey(ctx: Context) = ctx.getString(R.string.com_calteria_sdk_access_key)

    @Suppress("DEPRECATION")
    fun getWhitelabelIdFromMeta(ctx: Context): String? {
        val appInfo = ctx.packageManager.getApplicationInfo(
            ctx.packageName,
            PackageManager.GET_META_DATA
        )
        // Returns null if the app has no meta-data bundle or no entry under this key.
        return appInfo.metaData?.getString("calteria_auth_whitelabel_id")
    }
}
