/*
 * Holds payment options as an immutable value; built with no arguments, it accepts Pix, cash and
 * card, and leaves the rest false or null.
 */
package com.rentatec.loja.data.model

data class PaymentSettings(
    val acceptPix: Boolean = true,
    val acceptCash: Boolean = true,
    val acceptCard: Boolean = true,
    val acceptsConvenio: Boolean = false,
    val requireChangeForCash: Boolean = false,
    val pixKey: String? = null,
    val pixName: String? = null,
    val pixBank: String? = null
)
