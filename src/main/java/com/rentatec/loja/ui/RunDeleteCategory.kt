package com.rentatec.loja.ui

import com.rentatec.loja.data.model.Category

/**
 * Active categories are refused before the repository is called.
 */
private suspend fun MenuViewModel.runDeleteCategory(category: Category, onDone: () -> Unit) {
    if (category.active) {
        message.value = "Desative a categoria antes de apagar."
        return
    }
    // Any failure from deleteCategory lands here; the message is set and onDone is skipped.
    val result = runCatching { repo.deleteCategory(category.id) }
    if (result.isSuccess) {
        message.value = null
        refresh()
        onDone()
    } else {
        message.value = "Nao e possivel apagar esta categoria porque existem produtos vinculados."
    }
}
