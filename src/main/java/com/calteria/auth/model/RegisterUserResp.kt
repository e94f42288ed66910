/*
 * Registration reply; isValid is true only when a user object came back.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterUserResp(val user: User? = null) {
    fun isValid() = user != null
}
