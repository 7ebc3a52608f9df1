/*
 * Printing roles an agent can take, serialized as the lowercase names kitchen, cashier or both.
 */
package com.rentatec.loja.printagent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AgentType {
    @SerialName("kitchen")
    KITCHEN,

    @SerialName("cashier")
    CASHIER,

    @SerialName("both")
    BOTH,
}
