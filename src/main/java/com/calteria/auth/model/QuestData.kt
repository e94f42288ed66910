/*
 * Quest reply: user_score is required, while user_clan_attempt may be absent and then stays null.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuestData(
    @SerialName("user_score") val userScore: UserScore,
    @SerialName("user_clan_attempt") val userClanAttempt: UserClanAttempt? = null,
)
