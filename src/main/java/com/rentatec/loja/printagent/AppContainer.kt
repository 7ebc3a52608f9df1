/*
 * Creates the print agent's shared services once from the Application and exposes them as fields.
 * A single LocalStateStore instance is passed to the logger, the API client and the printer
 * gateway, so all three work on the same local state.
 */
package com.rentatec.loja.printagent

import android.app.Application
import android.content.Context
import com.rentatec.loja.printagent.api.AgentApiClient
import com.rentatec.loja.printagent.data.LocalStateStore
import com.rentatec.loja.printagent.print.BluetoothPrinterTransport
import com.rentatec.loja.printagent.print.EscPosFormatter
import com.rentatec.loja.printagent.print.PrinterGateway
import com.rentatec.loja.printagent.print.TcpPrinterTransport

class AppContainer(application: Application) {
    val appContext: Context = application.applicationContext
    /**
     * This must stay above the fields that take it, because property initializers run in
     * declaration order.
     */
    val stateStore: LocalStateStore = LocalStateStore(application)
    val logger: AppLogger = AppLogger(stateStore)
    val apiClient: AgentApiClient = AgentApiClient(stateStore)
    val escPosFormatter: EscPosFormatter = EscPosFormatter()
    val printerGateway: PrinterGateway = PrinterGateway(
        stateStore,
        TcpPrinterTransport(),
        BluetoothPrinterTransport(application),
    )
}
