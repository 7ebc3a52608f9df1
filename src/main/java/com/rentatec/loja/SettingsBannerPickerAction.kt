package com.rentatec.loja

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Launches the system picker limited to image MIME types. The chosen Uri comes back through the
 * launcher's callback.
 */
internal class SettingsBannerPickerAction(
    private val bannerPicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        bannerPicker.launch("image/*")
    }
}
