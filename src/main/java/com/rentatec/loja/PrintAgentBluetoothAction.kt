/*
 * Acts as a no-argument callback that checks the API level and whether BLUETOOTH_CONNECT is
 * granted, then either starts that permission request or asks the view model to load Bluetooth
 * printers.
 */
package com.rentatec.loja

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

import com.rentatec.loja.ui.MoreViewModel

internal class PrintAgentBluetoothAction(
    private val context: Context,
    private val bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: MoreViewModel
) : () -> Unit {
    override fun invoke() {
        // Android 12+ needs the runtime BLUETOOTH_CONNECT permission before listing printers
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // On this branch no printers are loaded; only the system permission request is
            // started.
            bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else vm.loadBluetoothPrinters(context)
    }
}
