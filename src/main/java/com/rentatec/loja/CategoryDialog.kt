/*
 * A Compose alert dialog that edits one category name in local state and hands the trimmed result
 * to the caller. The caller chooses create or update by whether it passed a category. It shows or
 * hides Apagar by passing or omitting onDelete.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.rentatec.loja.data.model.Category

/**
 * New (category null) or edit dialog for a category name; onDelete is only given when editing, and
 * message is the menu's last error (e.g. the refused delete of an active category).
 */
@Composable
internal fun CategoryDialog(
    category: Category?,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    onDelete: (() -> Unit)?,
    message: String?,
) {
    // Seeded once from the category. remember has no key here, so a different category passed
    // while the dialog stays composed keeps the old text.
    val name = remember { mutableStateOf(category?.name.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (category == null) "Nova categoria" else "Editar categoria") },
        text = {
            Column {
                SmartTextField(name.value, { name.value = it }, "Nome da categoria", Icons.Default.Category)
                message?.let { Text(it, color = Danger) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.value.trim()) }, enabled = name.value.isNotBlank()) { Text("Salvar") }
        },
        dismissButton = {
            Row {
                if (onDelete != null) TextButton(onClick = onDelete) { Text("Apagar", color = Danger) }
                TextButton(onClick = onDismiss) { Text("Cancelar") }
            }
        },
    )
}
