/*
 * Saves the local printer config. It first shows the config as loading, then publishes either the
 * saved config or the unsaved one with an error, and shows a matching user message.
 */
package com.rentatec.loja.ui

import com.rentatec.loja.data.LocalPrinterConfig

internal class LocalPrinterSaver(private val config: LocalPrinterConfig, private val model: MoreViewModel) {
    suspend operator fun invoke() {
        // A passed test only counts while the config is still valid.
        val configToSave = config.copy(testPassed = config.testPassed && config.isValid)
        // Keeping data while loading lets the screen go on showing the config during the save.
        model.localPrinterConfig.value = UiState(loading = true, data = configToSave)
        model.localPrinterConfig.value = runCatching {
            model.repo.saveLocalPrinterConfig(configToSave)
            // The config is returned only after the save finishes, so any exception from saving
            // goes to the failure branch.
            configToSave
        }.fold(
            onSuccess = { saved ->
                model.showSuccess("Impressora salva com sucesso.")
                UiState(data = saved)
            },
            onFailure = { error ->
                val message = error.friendlyMessage("Nao foi possivel salvar a impressora.")
                model.showError(message)
                UiState(data = configToSave, error = message)
            }
        )
    }
}
