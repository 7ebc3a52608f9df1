/*
 * Holds the current billing state: amounts in cents, due dates, payment codes, QR data and an
 * optional invoice.
 */
package com.rentatec.loja.data.model

/**
 * Every property has a default, so no argument is required; only billingEnabled is non-null,
 * defaulting to true.
 */
data class BillingCurrent(
    val billingEnabled: Boolean = true,
    val billingModel: String? = null,
    val status: String? = null,
    val monthlyFeeCents: Int? = null,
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
    val efiQrImageBase64: String? = null,
    val invoice: BillingInvoiceCurrent? = null,
)
