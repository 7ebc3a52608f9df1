/*
 * Holds one billing invoice as an immutable data class. Every field is nullable and defaults to
 * null, so a caller may fill in any subset of them.
 */
package com.rentatec.loja.data.model

/**
 * Several fields share a purpose by name, such as qrBase64, qrImageBase64 and efiQrImageBase64,
 * and nothing here prefers one over another.
 */
data class BillingInvoiceCurrent(
    val status: String? = null,
    val amountCents: Int? = null,
    val dueDate: String? = null,
    val dueDateStr: String? = null,
    val copyPaste: String? = null,
    val copiaECola: String? = null,
    val qrBase64: String? = null,
    val qrImageBase64: String? = null,
    val qrImageUrl: String? = null,
    val qrLink: String? = null,
    val txid: String? = null,
    val expiresAt: String? = null,
    val efiCopiaECola: String? = null,
    val efiQrImageBase64: String? = null
)
