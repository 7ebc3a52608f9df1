/*
 * Sends ready-made ESC/POS bytes to the printer picked by the stored configuration and reports
 * whether that choice is ready. Both suspending methods read the current configuration once with
 * first() on configFlow, so a saved change takes effect from the next call. They run on the IO
 * dispatcher, which keeps blocking transport work off the caller's thread. Outcomes come back as
 * Result values rather than thrown exceptions, and the plain helpers pass straight through to the
 * Bluetooth transport.
 */
package com.rentatec.loja.printagent.print

import com.rentatec.loja.printagent.data.LocalStateStore
import com.rentatec.loja.printagent.model.PrintMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class PrinterGateway(
    private val stateStore: LocalStateStore,
    private val tcpPrinterTransport: TcpPrinterTransport,
    private val bluetoothPrinterTransport: BluetoothPrinterTransport
) {
    /**
     * In notification-only mode no transport is called and printing is reported as a failure, so
     * callers can tell that nothing reached paper.
     */
    suspend fun print(rawEscPos: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        val config = stateStore.configFlow.first()
        when (config.printMode) {
            PrintMode.TCP -> tcpPrinterTransport.send(config.printerIp, config.printerPort, rawEscPos)
            PrintMode.BLUETOOTH -> bluetoothPrinterTransport.send(config.bluetoothPrinterAddress, rawEscPos)
            PrintMode.NOTIFICATION_ONLY -> Result.failure(
                IllegalStateException("Modo sem impressora ativo")
            )
        }
    }

    /**
     * Only the TCP branch contacts the printer. The Bluetooth branch checks adapter support, then
     * adapter state, then a non-blank saved address, and returns the first problem found without
     * opening a connection.
     */
    suspend fun testConnection(): Result<String> = withContext(Dispatchers.IO) {
        val config = stateStore.configFlow.first()
        when (config.printMode) {
            PrintMode.TCP -> tcpPrinterTransport.testConnection(config.printerIp, config.printerPort)
                .map { "Conexao TCP com impressora OK" }
            PrintMode.BLUETOOTH -> {
                if (!bluetoothPrinterTransport.isBluetoothAvailable()) {
                    Result.failure(IllegalStateException("Bluetooth nao suportado no dispositivo"))
                } else if (!bluetoothPrinterTransport.isEnabled()) {
                    Result.failure(IllegalStateException("Bluetooth esta desligado"))
                } else if (config.bluetoothPrinterAddress.isBlank()) {
                    Result.failure(IllegalStateException("Impressora Bluetooth nao selecionada"))
                } else {
                    Result.success("Bluetooth pronto para impressao")
                }
            }
            PrintMode.NOTIFICATION_ONLY -> Result.success("Modo sem impressora ativo")
        }
    }

    fun listBondedPrinters() = bluetoothPrinterTransport.listBondedPrinters()

    fun isBluetoothAvailable(): Boolean = bluetoothPrinterTransport.isBluetoothAvailable()

    fun isBluetoothEnabled(): Boolean = bluetoothPrinterTransport.isEnabled()
}
