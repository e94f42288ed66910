/*
 * Pairs a total score with its earned points list under earned_points.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserScore(
    val total: Int,
    @SerialName("earned_points")
    val earnedPoints: List<EarnedPoint>
)
