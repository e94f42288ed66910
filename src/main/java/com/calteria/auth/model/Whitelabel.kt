/*
 * Holds a white-label brand's settings as decoded by kotlinx.serialization: its slug, name and
 * URL, optional logo variants, authorize, token and profile URLs, and three string-keyed link
 * maps.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to these properties through SerialName. Only the five logo fields
 * default to null, so they may be missing from the input. Every other field has no default, and
 * decoding fails if one is absent.
 */
@Serializable
data class Whitelabel(
    val slug: String,
    val name: String,
    val url: String,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("dark_background_logo_url") val darkBackgroundLogoUrl: String? = null,
    @SerialName("dark_background_logo_svg_url") val darkBackgroundLogoSvgUrl: String? = null,
    @SerialName("bright_background_logo_url") val brightBackgroundLogoUrl: String? = null,
    @SerialName("bright_background_logo_svg_url") val brightBackgroundLogoSvgUrl: String? = null,
    @SerialName("authorize_url") val authorizeUrl: String,
    @SerialName("token_url") val tokenUrl: String,
    @SerialName("profile_url") val profileUrl: String,
    @SerialName("buy_erogold_url") val buyErogoldUrl: Map<String, String>,
    @SerialName("support_url") val supportUrl: Map<String, String>,
    @SerialName("tos_url") val tosUrl: Map<String, String>,
)
