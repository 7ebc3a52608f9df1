/*
 * Print modes; kotlinx serialization encodes each as its SerialName string, not the constant name.
 */
package com.rentatec.loja.printagent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrintMode {
    @SerialName("tcp")
    TCP,

    @SerialName("bluetooth")
    BLUETOOTH,

    @SerialName("notification_only")
    NOTIFICATION_ONLY,
}
