/*
 * Decoded reply of the JWT request, holding only the token string.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class JwtTokenResp(val token: String)
