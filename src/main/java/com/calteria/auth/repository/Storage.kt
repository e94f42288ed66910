/*
 * Persists the SDK session in a private SharedPreferences file. Token, user and whitelabel are
 * stored as JSON strings; client id, whitelabel id, locale and an update URL are stored as plain
 * strings. Each setter writes through apply, so reads see the change at once while disk writes
 * happen in the background. Writing null for an object clears its key, so later reads return null.
 */
package com.calteria.auth.repository

import android.content.Context
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Locale

class Storage(context: Context) {

    private val prefs = context.getSharedPreferences("com.calteria.auth", Context.MODE_PRIVATE)
    /**
     * encodeDefaults keeps default-valued fields such as Token.receivedAt in the stored JSON, so a
     * restored token keeps its original receipt time instead of the time it is read.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    var apiUpdateUrl: String?
        get() = prefs.getString(KEY_API_UPDATE_URL, null)
        set(value) = prefs.edit().putString(KEY_API_UPDATE_URL, value).apply()

    fun getToken(): Token? = read(KEY_TOKEN)

    fun setToken(token: Token?) = write(KEY_TOKEN, token)

    fun removeToken() = remove(KEY_TOKEN)

    fun getUser(): User? = read(KEY_USER)

    fun setUser(user: User?) = write(KEY_USER, user)

    fun removeUser() = remove(KEY_USER)

    fun getWhitelabel(): Whitelabel? = read(KEY_WHITELABEL)

    fun setWhitelabel(whitelabel: Whitelabel?) = write(KEY_WHITELABEL, whitelabel)

    fun removeWhitelabel() = remove(KEY_WHITELABEL)

    /**
     * The empty default makes the !! assertion hold; an unset id reads as an empty string.
     */
    fun getClientId(): String = prefs.getString(KEY_CLIENT_ID, "")!!

    fun setClientId(clientId: String) = prefs.edit().putString(KEY_CLIENT_ID, clientId).apply()

    fun getWhitelabelId(): String = prefs.getString(KEY_WHITELABEL_ID, "")!!

    fun setWhitelabelId(whitelabelId: String) = prefs.edit().putString(KEY_WHITELABEL_ID, whitelabelId).apply()

    /**
     * Stored as a BCP 47 tag such as en-US; falls back to English when nothing is stored.
     */
    fun getLocale(): Locale = prefs.getString(KEY_LOCALE, null)?.let { Locale.forLanguageTag(it) } ?: Locale.ENGLISH

    fun setLocale(locale: Locale) = prefs.edit().putString(KEY_LOCALE, locale.toLanguageTag()).apply()

    /**
     * Stored text that no longer decodes as T throws a serialization exception rather than
     * returning null.
     */
    private inline fun <reified T> read(key: String): T? =
        prefs.getString(key, null)?.let { json.decodeFromString<T>(it) }

    private inline fun <reified T> write(key: String, value: T?) =
        prefs.edit().putString(key, value?.let { json.encodeToString(it) }).apply()

    private fun remove(key: String) = prefs.edit().remove(key).apply()

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
        private const val KEY_WHITELABEL = "whitelabel"
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_WHITELABEL_ID = "whitelabel_id"
        private const val KEY_LOCALE = "locale"
        private const val KEY_API_UPDATE_URL = "api_update_url"

        @Volatile private var INSTANCE: Storage? = null

        // Only the first context creates the instance; later calls return it and ignore their
        // argument.
        @JvmStatic
        fun getInstance(context: Context): Storage =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Storage(context).also { INSTANCE = it }
            }
    }
}
