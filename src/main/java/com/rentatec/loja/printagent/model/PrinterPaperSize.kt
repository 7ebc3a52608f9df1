/*
 * Paper widths, encoded as "80mm" or "58mm" strings by kotlinx serialization.
 */
package com.rentatec.loja.printagent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrinterPaperSize {
    @SerialName("80mm")
    MM_80,

    @SerialName("58mm")
    MM_58,
}
