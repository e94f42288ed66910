/*
 * JSON body that wraps the data points under the data_points key.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DataPointModel(@SerialName("data_points") val dataPoints: List<DataPoint>)
