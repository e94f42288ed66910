/*
 * Serializable response carrying a list of whitelabels and a minimum version string.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WhiteLabelsResp(val whitelabels: List<Whitelabel>, @SerialName("min_version") val minVersion: String)
