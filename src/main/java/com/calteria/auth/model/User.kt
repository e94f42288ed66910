/*
 * Account profile; java.io.Serializable lets it travel as an Intent extra, and avatar_url may be
 * absent.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val email: String,
    val balance: Int,
    @SerialName("avatar_url") val avatarUrl: String? = null,
) : java.io.Serializable
