/*
 * Generates and caches a PKCE code verifier and derives its S256 code challenge. getCodeVerifier
 * creates a verifier on the first call, or when asked to, and returns the same one afterwards. A
 * later call therefore yields the verifier whose challenge went into the authorize URL. The cache
 * is one process-wide field.
 */
package com.calteria.auth.util

import android.util.Base64
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

object Pkce {
    /**
     * These are 26 + 26 + 10 + 4 = 66 unreserved characters, the set PKCE allows in a verifier.
     */
    private val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9') + listOf('-', '.', '_', '~')
    private var codeVerifier: String? = null

    // The code verifier is a secret, so it is drawn from a cryptographically secure source
    private val random = SecureRandom().asKotlinRandom()

    private fun generateCodeVerifier(): String {
        // Picks a length from 43 to 128 inclusive, the range PKCE requires.
        val length = (43..128).random(random)
        return (1..length)
            .map { i -> charPool[random.nextInt(0, charPool.size)] }
            .joinToString("")
    }

    fun generateCodeChallenge(codeVerifier: String): String {
        // Encodes the SHA-256 digest as base64url with no padding or line breaks. The 32-byte
        // digest gives 43 characters.
        return Base64.encodeToString(
            codeVerifier.sha256(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
    }

    fun getCodeVerifier(generateNew: Boolean = false): String {
        // Passing generateNew = true replaces the cached verifier, so a challenge built from the
        // old verifier no longer matches.
        if (codeVerifier == null || generateNew){
            codeVerifier = generateCodeVerifier()
        }
        return codeVerifier!!
    }
}
