/*
 * Lists the Bluetooth printers already paired with the device and passes the transport's Result
 * through unchanged. The transport is built on the application context.
 */
package com.rentatec.loja.ui

import android.content.Context

import com.rentatec.loja.printagent.model.BluetoothPrinter
import com.rentatec.loja.printagent.print.BluetoothPrinterTransport

internal class BondedPrintersLoader(private val context: Context) {
    suspend operator fun invoke(): Result<List<BluetoothPrinter>> {
        return BluetoothPrinterTransport(context.applicationContext).listBondedPrinters()
    }
}
