/*
 * Wraps a single User under a user key for serialization.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class UserResp(
    val user: User
)
