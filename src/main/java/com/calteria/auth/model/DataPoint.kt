/*
 * One named integer value sent to the server inside a DataPointModel.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class DataPoint(val name: String, val value: Int)
