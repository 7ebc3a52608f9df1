/*
 * Product create and edit dialog. Each field has its own remembered state, seeded once from the
 * product or from defaults when product is null. The change callbacks write those states, and the
 * Salvar button builds its action from their current values plus the two prices parsed from text.
 * Delete and cancel go straight to the caller.
 */
package com.rentatec.loja

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.automirrored.filled.Rule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.Category
import com.rentatec.loja.data.model.Product
import com.rentatec.loja.data.model.ProductPayload

/**
 * New (product null) or edit dialog for a product; prices are typed in reais ("12,50"), and a
 * picked image goes to onSave with the payload. onDelete is only given when editing.
 */
@Composable
internal fun ProductDialog(
    product: Product?,
    categories: List<Category>,
    onDismiss: () -> Unit,
    onSave: (ProductPayload, Uri?) -> Unit,
    onDelete: (() -> Unit)?,
    message: String?,
) {
    // remember has no key, so these values are read from product only when the dialog enters
    // composition. Later changes to the product argument do not reset them.
    val name = remember { mutableStateOf(product?.name.orEmpty()) }
    val description = remember { mutableStateOf(product?.composition.orEmpty()) }
    // Defaults to the first category, or to an empty id when there are no categories, which keeps
    // Salvar disabled.
    val categoryId = remember { mutableStateOf(product?.categoryId ?: categories.firstOrNull()?.id.orEmpty()) }
    // price is held in reais, so it is rounded to whole cents for money, and the currency prefix
    // is stripped to leave editable text. For example, 12.5 becomes 1250 cents. With no product
    // the field starts empty.
    val price = remember { mutableStateOf(product?.let { money(Math.round(it.price * 100).toInt()).removePrefix("R$ ").trim() }.orEmpty()) }
    // promoPriceCents is already in cents. A missing promo price leaves the field empty.
    val promoPrice = remember { mutableStateOf(product?.promoPriceCents?.let { money(it).removePrefix("R$ ").trim() }.orEmpty()) }
    val active = remember { mutableStateOf(product?.active ?: true) }
    val onSale = remember { mutableStateOf(product?.isOnSale ?: false) }
    val featured = remember { mutableStateOf(product?.isFeatured ?: false) }
    val isNew = remember { mutableStateOf(product?.isNew ?: false) }
    // Free text that defaults to SUM. Nothing here checks the value.
    val pricingRule = remember { mutableStateOf(product?.pricingRule ?: "SUM") }
    // Only a newly picked image is tracked; null means no image was picked in this dialog.
    val imageUri = remember { mutableStateOf<Uri?>(null) }
    // GetContent reports null when the picker is cancelled, so cancelling clears an earlier pick.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { imageUri.value = it }
    // The save action is rebuilt on each recomposition, so the prices it carries are parsed from
    // the latest text. Salvar is enabled only with a non-blank name and category, and the prices
    // are not part of that check.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (product == null) "Novo produto" else "Editar produto") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                SmartTextField(name.value, ProductDialogNameChange(name), "Nome", Icons.Default.Fastfood)
                Spacer(Modifier.height(8.dp))
                SmartTextField(description.value, ProductDialogDescriptionChange(description), "Descricao", Icons.Default.Description)
                Spacer(Modifier.height(8.dp))
                SelectField("Categoria", categoryId.value, categories.map { it.id to it.name }, Icons.Default.Category, ProductDialogCategoryChange(categoryId))
                Spacer(Modifier.height(8.dp))
                SmartTextField(price.value, ProductDialogPriceChange(price), "Preco", Icons.Default.Payments, keyboardType = KeyboardType.Decimal)
                Spacer(Modifier.height(8.dp))
                SmartTextField(promoPrice.value, ProductDialogPromoPriceChange(promoPrice), "Preco promocional", Icons.Default.LocalOffer, keyboardType = KeyboardType.Decimal)
                ToggleRow("Ativo", active.value, ProductDialogActiveChange(active))
                ToggleRow("Em promocao", onSale.value, ProductDialogOnSaleChange(onSale))
                ToggleRow("Destaque", featured.value, ProductDialogFeaturedChange(featured))
                ToggleRow("Novidade", isNew.value, ProductDialogIsNewChange(isNew))
                SmartTextField(pricingRule.value, ProductDialogPricingRuleChange(pricingRule), "Regra de preco", Icons.AutoMirrored.Filled.Rule)
                Spacer(Modifier.height(8.dp))
                // The label only tells whether an image was picked. No preview is shown.
                OutlinedAction(
                    text = if (imageUri.value == null) "Escolher imagem" else "Imagem escolhida",
                    icon = Icons.Default.Image,
                    onClick = ProductDialogPickImageAction(imagePicker),
                )
                // Caller-supplied message, shown in red at the end of the form when it is not
                // null.
                message?.let { Text(it, color = Danger) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = ProductDialogSaveAction(
                    onSave, price.value.parseBrazilianMoney(), promoPrice.value.parseBrazilianMoney(), name, description,
                    categoryId, active, onSale, featured, isNew, pricingRule, imageUri,
                ),
                enabled = name.value.isNotBlank() && categoryId.value.isNotBlank(),
            ) { Text("Salvar") }
        },
        dismissButton = {
            Row {
                // onDelete is null for a new product, so Apagar is not shown.
                if (onDelete != null) TextButton(onClick = onDelete) { Text("Apagar", color = Danger) }
                TextButton(onClick = onDismiss) { Text("Cancelar") }
            }
        },
    )
}
