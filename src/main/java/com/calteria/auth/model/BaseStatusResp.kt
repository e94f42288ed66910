/*
 * Decoded reply of calls that answer with only a status string.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class BaseStatusResp(val status: String)
