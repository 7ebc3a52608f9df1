package com.rentatec.loja

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ProductDialogPickImageAction(
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    /**
     * Restricts the picker to image MIME types; the result may be null.
     */
    override fun invoke() {
        imagePicker.launch("image/*")
    }
}
