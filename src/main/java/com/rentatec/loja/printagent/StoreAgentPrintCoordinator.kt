/*
 * Controls the embedded print agent on this device. It asks the server whether this device is the
 * active Android print device. It then copies the saved per-store printer settings into the
 * agent's state store, and starts or stops the polling foreground service. The agent container is
 * built the first time the state store is used, and building it also initializes
 * PollingCoordinator with that container. startIfAllowed repeats the device check and the printer
 * validation on every call, and it stops the service whenever either check fails.
 */
package com.rentatec.loja.printagent

import android.app.Application
import android.os.Build
import android.util.Log

import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.LocalPrinterConfig
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.printagent.model.AgentType
import com.rentatec.loja.printagent.model.PrintMode
import com.rentatec.loja.printagent.model.PrinterPaperSize
import com.rentatec.loja.printagent.service.PollingCoordinator
import com.rentatec.loja.printagent.service.PollingForegroundService
import com.rentatec.loja.ui.embeddedAgentBaseUrl

import kotlinx.coroutines.flow.first

class StoreAgentPrintCoordinator(
    private val application: Application,
    private val repo: StoreRepository,
    private val sessionStore: SessionStore,
    private val deviceStore: DeviceConfigStore
) {
    private val tag = "StorePrintAgent"

    /**
     * Created lazily, so AppContainer and PollingCoordinator are only set up once agent config is
     * read or written; stop() never touches the container.
     */
    private val container by lazy {
        AppContainer(application).also { PollingCoordinator.initialize(it) }
    }

    suspend fun isActiveDeviceAllowed(): Boolean {
        val deviceId = deviceStore.getOrCreateDeviceId()
        val config = repo.printAgentConfig()
        // Both conditions must hold. For example, mode "ANDROID_DEVICE" with a different active
        // device id gives false.
        val allowed = config.mode == "ANDROID_DEVICE" && config.activeAndroidDeviceId == deviceId
        Log.i(tag, "isActiveDeviceAllowed mode=${config.mode} deviceId=$deviceId activeAndroidDeviceId=${config.activeAndroidDeviceId} allowed=$allowed")
        return allowed
    }

    /**
     * Keeps all other agent config fields and replaces only the name, token and device id. The
     * name falls back to "App da loja" when the session has no store name. The device is then
     * registered with the server under its Build.MODEL name.
     */
    suspend fun prepareLocalAgentConfig(agentToken: String) {
        val session = sessionStore.state.first()
        val deviceId = deviceStore.getOrCreateDeviceId()
        val current = container.stateStore.configFlow.first()
        container.stateStore.updateConfig(
            current.copy(
                instanceName = session.storeName ?: "App da loja",
                agentToken = agentToken,
                deviceId = deviceId
            )
        )
        repo.registerPrintAgentDevice(Build.MODEL)
    }

    suspend fun startIfAllowed(): Boolean {
        if (!isActiveDeviceAllowed()) {
            Log.i(tag, "startIfAllowed bloqueado: aparelho nao ativo")
            stop()
            return false
        }

        val session = sessionStore.state.first()
        val storeId = session.storeId
        // A session without a storeId yields null here, which is handled like an invalid config.
        val printerConfig = storeId?.let { deviceStore.loadPrinterConfig(it) }
        if (printerConfig == null || !printerConfig.isValid) {
            Log.w(tag, "startIfAllowed bloqueado: printerConfig invalida storeId=$storeId mode=${printerConfig?.mode} paper=${printerConfig?.paperSize} agentType=${printerConfig?.agentType} auth=${printerConfig?.agentTokenValidated}")
            stop()
            return false
        }

        // The printer settings are written to the state store before the service start is
        // requested.
        applyPrinterConfig(printerConfig)
        val started = PollingForegroundService.start(application)
        Log.i(tag, "PollingForegroundService.start result=$started")
        // The caller receives the service start result, so false can mean either blocked or failed
        // to start.
        return started
    }

    fun stop() {
        Log.i(tag, "Parando agente embutido")
        PollingForegroundService.stop(application)
    }

    /**
     * Any agentType other than "BOTH" becomes KITCHEN, any mode other than "BLUETOOTH" becomes
     * TCP, and any paper size other than "58mm" becomes MM_80 (for example "80mm" or ""). TCP and
     * Bluetooth fields are both copied whichever mode is chosen, and the token is trimmed.
     */
    private suspend fun applyPrinterConfig(printerConfig: LocalPrinterConfig) {
        val current = container.stateStore.configFlow.first()
        val deviceId = deviceStore.getOrCreateDeviceId()
        container.stateStore.updateConfig(
            current.copy(
                // Server root without the trailing "/api" path
                baseUrl = embeddedAgentBaseUrl(),
                agentToken = printerConfig.agentToken.trim(),
                deviceId = deviceId,
                agentType = if (printerConfig.agentType == "BOTH") AgentType.BOTH else AgentType.KITCHEN,
                printMode = if (printerConfig.mode == "BLUETOOTH") PrintMode.BLUETOOTH else PrintMode.TCP,
                printerIp = printerConfig.tcpHost,
                printerPort = printerConfig.tcpPort,
                bluetoothPrinterName = printerConfig.bluetoothName,
                bluetoothPrinterAddress = printerConfig.bluetoothAddress,
                printerPaperSize = if (printerConfig.paperSize == "58mm") PrinterPaperSize.MM_58 else PrinterPaperSize.MM_80
            )
        )
    }
}
