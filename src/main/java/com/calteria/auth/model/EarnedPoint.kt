/*
 * Serializable pair of a name and the points earned under it.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class EarnedPoint(val name: String, val points: Int)
