package com.rentatec.loja.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.BillingCurrent
import com.rentatec.loja.data.model.BillingInvoiceCurrent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MoreViewModel : ViewModel() {
    private val repo = StoreRepository()

    private var feedbackId = 0L
    private val feedback: MutableState<UiFeedback?> = mutableStateOf(null)


    /**
     * Any failure is swallowed. The Job is returned so the caller can wait for it or cancel it.
     */
    fun ensureEmbeddedPrintAgentRunning(context: Context, reason: String): Job {
        return viewModelScope.launch {
            runCatching { repo.ensureEmbeddedPrintAgentRunning(context, reason) }
        }
    }

    /**
     * Both pollers stop before the scope is cleared.
     */
    override fun onCleared() {
        stopBotPolling()
        stopBillingPolling()
        super.onCleared()
    }

    /**
     * Loading keeps the previous data visible. On failure the last data stays and only the error
     * message is added.
     */
    private fun <T> launchInto(target: MutableState<UiState<T>>, call: suspend () -> T) {
        target.value = UiState(true, target.value.data)
        viewModelScope.launch {
            target.value = runCatching { call() }.fold(
                onSuccess = { UiState(false, it, null) },
                onFailure = { UiState(false, target.value.data, it.message) }
            )
        }
    }

    private fun showSuccess(message: String) {
        // The id is incremented on every message, so repeating the same text still gives a
        // different value.
        feedbackId += 1
        feedback.value = UiFeedback(feedbackId, message)
    }

    private fun showError(message: String) {
        feedbackId += 1
        feedback.value = UiFeedback(feedbackId, message, true)
    }

    /**
     * Each field of charge wins when non-null; a null keeps the value already on the current
     * invoice, or the top-level one for status, amount and due dates. With no current, the result
     * starts from charge and an empty invoice.
     */
    private fun mergeBillingCharge(
        current: BillingCurrent?,
        charge: BillingCurrent
    ): BillingCurrent {
        val mergedInvoice = (current?.invoice ?: BillingInvoiceCurrent()).copy(
            status = charge.status ?: current?.invoice?.status,
            amountCents = charge.amountCents ?: current?.invoice?.amountCents,
            dueDate = charge.dueDate ?: current?.invoice?.dueDate,
            dueDateStr = charge.dueDateStr ?: current?.invoice?.dueDateStr,
            copyPaste = charge.copyPaste ?: current?.invoice?.copyPaste,
            copiaECola = charge.copiaECola ?: current?.invoice?.copiaECola,
            qrBase64 = charge.qrBase64 ?: current?.invoice?.qrBase64,
            qrImageBase64 = charge.qrImageBase64 ?: current?.invoice?.qrImageBase64,
            qrImageUrl = charge.qrImageUrl ?: current?.invoice?.qrImageUrl,
            qrLink = charge.qrLink ?: current?.invoice?.qrLink,
            txid = charge.txid ?: current?.invoice?.txid,
            expiresAt = charge.expiresAt ?: current?.invoice?.expiresAt,
            efiCopiaECola = charge.efiCopiaECola ?: current?.invoice?.efiCopiaECola,
            efiQrImageBase64 = charge.efiQrImageBase64 ?: current?.invoice?.efiQrImageBase64
        )

        // The Pix data now lives on the merged invoice, so the top-level copies are cleared.
        return (current ?: charge).copy(
            invoice = mergedInvoice,
            status = charge.status ?: current?.status,
            amountCents = charge.amountCents ?: current?.amountCents,
            dueDate = charge.dueDate ?: current?.dueDate,
            dueDateStr = charge.dueDateStr ?: current?.dueDateStr,
            copyPaste = null,
            copiaECola = null,
            qrBase64 = null,
            qrImageBase64 = null,
            qrImageUrl = null,
            qrLink = null,
            txid = null,
            expiresAt = null,
            efiCopiaECola = null,
            efiQrImageBase64 = null
        )
    }

    /**
     * A blank string counts as absent. Both the invoice and the top-level copies are checked, and
     * image URLs and links alone never count as existing Pix.
     */
    private fun BillingCurrent?.hasExistingBillingPix(): Boolean {
        if (this == null) return false
        return listOf(
            invoice?.copyPaste,
            invoice?.copiaECola,
            invoice?.efiCopiaECola,
            invoice?.qrBase64,
            invoice?.qrImageBase64,
            invoice?.efiQrImageBase64,
            invoice?.txid,
            copyPaste,
            copiaECola,
            efiCopiaECola,
            qrBase64,
            qrImageBase64,
            efiQrImageBase64,
            txid
        ).any { !it.isNullOrBlank() }
    }

}
