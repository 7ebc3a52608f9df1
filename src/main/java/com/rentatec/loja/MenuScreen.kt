/*
 * Runs the menu tab, where categories and products are edited through MenuViewModel. Remembered
 * local state picks the tab and records which dialog is open; null or false means closed, and a
 * set value is the item being edited. List rows come from remembered content objects that are
 * rebuilt only when their list or the view model changes. Every save or delete also receives the
 * callback that closes its dialog. The helpers at the top wrap MutableState reads and writes so
 * the separate callback classes can share them.
 */
package com.rentatec.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.Category
import com.rentatec.loja.data.model.Product
import com.rentatec.loja.ui.MenuViewModel

internal fun currentTab(tab: MutableState<Int>): Int = tab.value

/**
 * Any Int is stored, but only 0 shows categories; every other value shows products.
 */
internal fun setTab(tab: MutableState<Int>, value: Int) {
    tab.value = value
}

/**
 * A category opens the edit dialog for it; null closes that dialog.
 */
internal fun setCategoryDialog(state: MutableState<Category?>, value: Category?) {
    state.value = value
}

/**
 * The menu tab: tab 0 lists the categories, tab 1 the products; a product's option groups replace
 * both while optionsProduct is set.
 */
@Composable
internal fun MenuScreen(vm: MenuViewModel) {
    // 0 shows categories; any non-zero value shows products.
    val tab = remember { mutableStateOf(0) }
    val categoryDialog = remember { mutableStateOf<Category?>(null) }
    val showNewCategory = remember { mutableStateOf(false) }
    val productDialog = remember { mutableStateOf<Product?>(null) }
    val showNewProduct = remember { mutableStateOf(false) }
    // While non-null, the option-group editor for this product replaces the whole screen.
    val optionsProduct = remember { mutableStateOf<Product?>(null) }
    val context = LocalContext.current
    // Keyed on vm, so the refresh runs each time MenuScreen enters composition, which happens
    // every time the menu tab is chosen, because MainShell drops it on tab switches.
    LaunchedEffect(vm) { vm.refresh() }
    // A list that is loading or failed has no data and draws as empty instead of null.
    val categories = vm.categories.value.data.orEmpty()
    val products = vm.products.value.data.orEmpty()
    val options = optionsProduct.value
    // The early return keeps every dialog below out of composition while options are shown; the
    // close callback clears optionsProduct, and the lists come back.
    if (options != null) {
        ProductOptionsScreen(vm, options, products) { optionsProduct.value = null }
        return
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row {
            TextButton(onClick = remember { MenuSelectCategoriesTab(tab) }) { MenuCategoriesLabel(tab) }
            TextButton(onClick = remember { MenuSelectProductsTab(tab) }) { MenuProductsLabel(tab) }
        }
        // The view model message appears above both tabs and is also passed into every open
        // dialog.
        vm.message.value?.let { Text(it, color = Danger) }
        if (currentTab(tab) == 0) {
            vm.categories.value.error?.let { Text(it, color = TextMuted) }
            OutlinedAction(text = "Nova categoria", icon = Icons.Default.Add, onClick = { showNewCategory.value = true })
            Spacer(Modifier.height(10.dp))
            // Remembered with categories and vm as keys, so the row builder is created again only
            // when the list instance or view model changes.
            val row = remember(categories, vm) { CategoryItemContent(categories, categories, vm, categoryDialog) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys come from category ids, so a row's state follows its category when the list
                // reloads or reorders.
                items(categories.size, key = ItemKeyAt(CategoryIdSelector, categories), contentType = ItemContentTypeAt(NullContentType, categories)) {
                    row(this, it)
                }
            }
        } else {
            vm.products.value.error?.let { Text(it, color = TextMuted) }
            OutlinedAction(text = "Novo produto", icon = Icons.Default.Add, onClick = { showNewProduct.value = true })
            Spacer(Modifier.height(10.dp))
            val row = remember(products, vm) { ItemsContent(products, productDialog, vm, optionsProduct) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(products.size, key = ItemsKeyAt(ProductIdSelector, products), contentType = ItemsContentTypeAt(ItemsContentTypeNone, products)) {
                    row(this, it)
                }
            }
        }
    }
    // A new category is saved with a null id and active set to true.
    if (showNewCategory.value) {
        val dismiss = remember { DismissNewCategory(showNewCategory) }
        // The same dismiss object is used for closing the dialog and is also handed to
        // saveCategory as its completion callback.
        CategoryDialog(null, dismiss, { name -> vm.saveCategory(null, name, true, dismiss) }, null, vm.message.value)
    }
    // Editing keeps the category's current active flag; delete receives the whole category, not
    // only its id.
    categoryDialog.value?.let { category ->
        val done = remember { CategoryDialogDone(categoryDialog) }
        CategoryDialog(
            category,
            remember { DismissCategoryDialog(categoryDialog) },
            { name -> vm.saveCategory(category.id, name, category.active, done) },
            { vm.deleteCategory(category, done) },
            vm.message.value,
        )
    }
    if (showNewProduct.value) {
        val dismiss = remember { DismissNewProduct(showNewProduct) }
        // The context and the uri the dialog returns go to saveProduct along with the payload; a
        // null id marks a new product.
        ProductDialog(null, categories, dismiss, { payload, uri -> vm.saveProduct(null, payload, context, uri, dismiss) }, null, vm.message.value)
    }
    // Product delete passes only the id, unlike category delete, which passes the whole object.
    productDialog.value?.let { product ->
        val done = remember { ProductDialogDone(productDialog) }
        ProductDialog(
            product,
            categories,
            remember { DismissProductDialog(productDialog) },
            { payload, uri -> vm.saveProduct(product.id, payload, context, uri, done) },
            { vm.deleteProduct(product.id, done) },
            vm.message.value,
        )
    }
}
