/*
 * Payment record decoded from payment_id and debit_amount; both keys are required.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentInfo(
    @SerialName("payment_id") val paymentId: String,
    @SerialName("debit_amount") val debitAmount: Int,
)
