/*
 * OAuth token reply stamped with receivedAt, which is the current epoch second when the JSON lacks
 * that key.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Token(
    @SerialName("access_token") val accessToken: String,
    @SerialName("token_type") val tokenType: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long,
    @SerialName("received_at") val receivedAt: Long = System.currentTimeMillis() / 1000,
) {
    /**
     * For example, a token received at second 1000 with expiresIn 3600 counts as expired from
     * second 4600.
     */
    fun isExpired() = System.currentTimeMillis() / 1000 >= receivedAt + expiresIn
}
