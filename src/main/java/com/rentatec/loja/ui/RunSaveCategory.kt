package com.rentatec.loja.ui

import com.rentatec.loja.data.model.Category

private suspend fun MenuViewModel.runSaveCategory(id: String?, name: String, active: Boolean, onDone: () -> Unit) {
    val result = runCatching {
        // A null id creates from the name alone; otherwise the update sends both name and active.
        if (id == null) repo.createCategory(name) else repo.updateCategory(Category(id, name, active))
    }
    val error = result.exceptionOrNull()
    // onDone runs only after success, once the message is cleared and refresh has run.
    if (error == null) {
        message.value = null
        refresh()
        onDone()
    } else {
        message.value = friendlyMessage(error, "Nao foi possivel salvar a categoria.")
    }
}
