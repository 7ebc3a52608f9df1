/*
 * Sends a payload to the configured printer over Bluetooth or TCP and returns that transport's
 * Result. The config's mode string chooses the transport.
 */
package com.rentatec.loja.ui

import android.content.Context

import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.printagent.print.BluetoothPrinterTransport
import com.rentatec.loja.printagent.print.TcpPrinterTransport

internal class PrinterTester(private val config: LocalPrinterConfig, private val context: Context, private val payload: ByteArray) {
    /**
     * The mode must be exactly "BLUETOOTH" or "TCP". Any other value, such as "tcp", returns a
     * failed Result and sends nothing.
     */
    suspend operator fun invoke(): Result<Unit> = when (config.mode) {
        "BLUETOOTH" -> BluetoothPrinterTransport(context.applicationContext).send(config.bluetoothAddress, payload)
        "TCP" -> TcpPrinterTransport().send(config.tcpHost, config.tcpPort, payload)
        else -> Result.failure(IllegalArgumentException("Tipo de impressora invalido"))
    }
}
