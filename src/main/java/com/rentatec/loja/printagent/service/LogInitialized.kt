/*
 * Records app start in the container's logger, then writes a separate line to the Android system
 * log.
 */
package com.rentatec.loja.printagent.service

import android.util.Log

import com.rentatec.loja.printagent.AppContainer

internal suspend fun logInitialized(container: AppContainer) {
    container.logger.info("APP", "App iniciado")
    Log.i("EmbeddedPrintAgent", "PollingCoordinator inicializado")
}
