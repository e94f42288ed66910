/*
 * Describes one clan ranking entry: its position, name and score.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields read snake_case JSON keys through SerialName.
 */
@Serializable
data class UserClanAttempt(
    val position: Int,
    val name: String,
    @SerialName("cover_picture_url")
    val coverPictureUrl: String?,
    @SerialName("clan_leader_name")
    val clanLeaderName: String?,
    val score: Int,
)
