/*
 * Backs a menu-management screen for a store. It holds three lists as Compose state: categories,
 * products and the option groups of one product, each wrapped in UiState. It also holds one shared
 * message string for action errors. Each public action launches a coroutine on viewModelScope and
 * calls StoreRepository. On success it clears message and reloads the affected data, through
 * refresh for categories and products or loadOptionGroups for option groups. On failure it stores
 * a Portuguese error text, built by friendlyMessage, in message. The two move-option methods read
 * the already loaded optionGroups state, so loadOptionGroups must have run for that product first.
 */
package com.rentatec.loja.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.data.model.Category
import com.rentatec.loja.data.model.Product
import com.rentatec.loja.data.model.ProductOptionGroup
import com.rentatec.loja.data.model.ProductOptionGroupPayload
import com.rentatec.loja.data.model.ProductOptionItem
import com.rentatec.loja.data.model.ProductOptionItemPayload
import com.rentatec.loja.data.model.ProductPayload
import kotlinx.coroutines.launch

class MenuViewModel(private val repo: StoreRepository) : ViewModel() {
    val categories: MutableState<UiState<List<Category>>> = mutableStateOf(UiState())
    val products: MutableState<UiState<List<Product>>> = mutableStateOf(UiState())
    val optionGroups: MutableState<UiState<List<ProductOptionGroup>>> = mutableStateOf(UiState())
    /**
     * Action failures are written here rather than into the list states, so a failed save leaves
     * the shown lists untouched; a successful action sets it back to null.
     */
    val message = mutableStateOf<String?>(null)

    fun refresh() {
        // Carries the current data into the new state so the lists stay visible while the reload
        // runs.
        categories.value = UiState(true, categories.value.data)
        products.value = UiState(true, products.value.data)
        viewModelScope.launch {
            // The two loads run one after the other in one coroutine, each wrapped on its own, so
            // a failed category load still lets the products load. A failure builds the state only
            // from the error, without the earlier data.
            categories.value = runCatching { repo.categories() }
                .fold({ UiState(data = it) }, { UiState(error = it.friendlyMessage("Nao foi possivel carregar as categorias.")) })
            products.value = runCatching { repo.products() }
                .fold({ UiState(data = it) }, { UiState(error = it.friendlyMessage("Nao foi possivel carregar os produtos.")) })
        }
    }

    /**
     * A null id creates the category and any other id updates it; onDone runs only after a
     * successful save and the refresh it starts.
     */
    fun saveCategory(id: String?, name: String, active: Boolean = true, onDone: () -> Unit = saveCategoryDone) {
        viewModelScope.launch { runSaveCategory(id, name, active, onDone) }
    }

    fun deleteCategory(category: Category, onDone: () -> Unit = deleteCategoryDone) {
        viewModelScope.launch { runDeleteCategory(category, onDone) }
    }

    /**
     * The repository returns the reordered category list, so the state is replaced directly
     * without a refresh and products are not reloaded; direction is passed through unchanged.
     */
    fun moveCategory(id: String, direction: String) {
        viewModelScope.launch {
            runCatching { repo.moveCategory(id, direction) }
                .onSuccess {
                    categories.value = UiState(data = it)
                    message.value = null
                }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel reordenar a categoria.") }
        }
    }

    /**
     * A successful toggle reloads both categories and products through refresh.
     */
    fun toggleProduct(product: Product) {
        viewModelScope.launch {
            runCatching { repo.toggleProduct(product) }
                .onSuccess { message.value = null; refresh() }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel alterar o produto.") }
        }
    }

    /**
     * The image is uploaded only when both context and imageUri are given; otherwise only the
     * product fields are saved.
     */
    fun saveProduct(
        id: String?,
        payload: ProductPayload,
        context: Context? = null,
        imageUri: Uri? = null,
        onDone: () -> Unit = saveProductDone
    ) {
        viewModelScope.launch { runSaveProduct(id, payload, context, imageUri, onDone) }
    }

    fun deleteProduct(id: String, onDone: () -> Unit = deleteProductDone) {
        viewModelScope.launch {
            runCatching { repo.deleteProduct(id) }
                .onSuccess { message.value = null; refresh(); onDone() }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel apagar o produto.") }
        }
    }

    /**
     * Keeps the previous groups while reloading; this is the state that moveOptionGroup and
     * moveOptionItem read their neighbours from.
     */
    fun loadOptionGroups(productId: String) {
        optionGroups.value = UiState(true, optionGroups.value.data)
        viewModelScope.launch {
            optionGroups.value = runCatching { repo.productOptionGroups(productId) }
                .fold({ UiState(data = it) }, { UiState(error = it.friendlyMessage("Nao foi possivel carregar os opcionais.")) })
        }
    }

    /**
     * The payload is passed through normalizeGroupPayload first, as in updateOptionGroup; item
     * payloads are sent as given.
     */
    fun createOptionGroup(productId: String, payload: ProductOptionGroupPayload) {
        viewModelScope.launch {
            runCatching { repo.createProductOptionGroup(productId, normalizeGroupPayload(payload)) }
                .onSuccess { message.value = null; loadOptionGroups(productId) }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel criar o grupo.") }
        }
    }

    fun updateOptionGroup(productId: String, groupId: String, payload: ProductOptionGroupPayload) {
        viewModelScope.launch {
            runCatching { repo.updateProductOptionGroup(groupId, normalizeGroupPayload(payload)) }
                .onSuccess { message.value = null; loadOptionGroups(productId) }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel salvar o grupo.") }
        }
    }

    fun deleteOptionGroup(productId: String, groupId: String) {
        viewModelScope.launch {
            runCatching { repo.deleteProductOptionGroup(groupId) }
                .onSuccess { message.value = null; loadOptionGroups(productId) }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel remover o grupo.") }
        }
    }

    /**
     * mode is forwarded to the repository unchanged; the result is seen only through the reload of
     * this product's groups.
     */
    fun cloneOptionGroups(productId: String, sourceProductId: String, mode: String) {
        viewModelScope.launch {
            runCatching { repo.cloneProductOptionGroups(productId, sourceProductId, mode) }
                .onSuccess { message.value = null; loadOptionGroups(productId) }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel clonar os opcionais.") }
        }
    }

    fun createOptionItem(productId: String, groupId: String, payload: ProductOptionItemPayload) {
        viewModelScope.launch {
            runCatching { repo.createProductOptionItem(groupId, payload) }
                .onSuccess { message.value = null; loadOptionGroups(productId) }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel criar o item.") }
        }
    }

    fun updateOptionItem(productId: String, groupId: String, itemId: String, payload: ProductOptionItemPayload) {
        viewModelScope.launch {
            runCatching { repo.updateProductOptionItem(groupId, itemId, payload) }
                .onSuccess { message.value = null; loadOptionGroups(productId) }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel salvar o item.") }
        }
    }

    fun deleteOptionItem(productId: String, groupId: String, itemId: String) {
        viewModelScope.launch {
            runCatching { repo.deleteProductOptionItem(groupId, itemId) }
                .onSuccess { message.value = null; loadOptionGroups(productId) }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel remover o item.") }
        }
    }

    /**
     * Sorts by sortOrder, then by name, to match the display order. For example, with sortOrders
     * 0, 1, 2 and direction -1 on the group at index 2, the target is index 1. The current group
     * then gets 1 and the target gets 2.
     */
    fun moveOptionGroup(productId: String, groupId: String, direction: Int) {
        val groups = optionGroups.value.data.orEmpty().sortedWith(compareByOptionGroupSortOrder().thenByOptionGroupName())
        val currentIndex = groups.indexOfFirst { it.id == groupId }
        val targetIndex = currentIndex + direction
        // A missing group or a move past either end returns silently, with no message and no
        // repository call.
        if (currentIndex < 0 || targetIndex !in groups.indices) return
        val current = groups[currentIndex]
        val target = groups[targetIndex]
        viewModelScope.launch {
            // Swap the sort orders of the two neighbouring groups
            runCatching {
                // The two updates are separate calls; if the second throws, the first stays
                // applied and the list is not reloaded, only message is set.
                repo.updateProductOptionGroup(current.id, current.toPayload(sortOrder = target.sortOrder))
                repo.updateProductOptionGroup(target.id, target.toPayload(sortOrder = current.sortOrder))
            }.onSuccess { message.value = null; loadOptionGroups(productId) }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel mover o grupo.") }
        }
    }

    fun moveOptionItem(productId: String, groupId: String, itemId: String, direction: Int) {
        // The group must already be in the loaded optionGroups state; otherwise nothing happens.
        val group = optionGroups.value.data.orEmpty().firstOrNull { it.id == groupId } ?: return
        // Items are ordered by sortOrder and then name, the same rule used for groups, before the
        // neighbour is chosen.
        val items = group.items.sortedWith(compareByOptionItemSortOrder().thenByOptionItemName())
        val currentIndex = items.indexOfFirst { it.id == itemId }
        val targetIndex = currentIndex + direction
        if (currentIndex < 0 || targetIndex !in items.indices) return
        val current = items[currentIndex]
        val target = items[targetIndex]
        viewModelScope.launch {
            // Swap the sort orders of the two neighbouring items
            runCatching {
                repo.updateProductOptionItem(groupId, current.id, current.toPayload(sortOrder = target.sortOrder))
                repo.updateProductOptionItem(groupId, target.id, target.toPayload(sortOrder = current.sortOrder))
            }.onSuccess { message.value = null; loadOptionGroups(productId) }
                .onFailure { message.value = it.friendlyMessage("Nao foi possivel mover o item.") }
        }
    }

    private suspend fun runSaveCategory(id: String?, name: String, active: Boolean, onDone: () -> Unit) {
        val result = runCatching {
            // A new category is created from its name alone; active is only sent on update.
            if (id == null) repo.createCategory(name) else repo.updateCategory(Category(id, name, active))
        }
        val error = result.exceptionOrNull()
        if (error == null) {
            message.value = null
            refresh()
            onDone()
        } else {
            message.value = error.friendlyMessage("Nao foi possivel salvar a categoria.")
        }
    }

    private suspend fun runDeleteCategory(category: Category, onDone: () -> Unit) {
        // Active categories are refused locally, with no repository call.
        if (category.active) {
            message.value = "Desative a categoria antes de apagar."
            return
        }
        val result = runCatching { repo.deleteCategory(category.id) }
        if (result.isSuccess) {
            message.value = null
            refresh()
            onDone()
        } else {
            // Any failure of the delete, whatever its cause, is reported as the linked-products
            // message.
            message.value = "Nao e possivel apagar esta categoria porque existem produtos vinculados."
        }
    }

    private suspend fun runSaveProduct(id: String?, payload: ProductPayload, context: Context?, newImageUri: Uri?, onDone: () -> Unit) {
        val result = runCatching {
            // The upload uses the id returned by the save, so it also works for a product created
            // in this same call.
            val saved = if (id == null) repo.createProduct(payload) else repo.updateProduct(id, payload)
            // If the upload throws, the product is already saved, but the error message is shown
            // and no refresh or onDone happens.
            if (context != null && newImageUri != null) repo.uploadProductImage(context, saved.id, newImageUri)
        }
        val error = result.exceptionOrNull()
        if (error == null) {
            message.value = null
            refresh()
            onDone()
        } else {
            message.value = error.friendlyMessage("Nao foi possivel salvar o produto.")
        }
    }

    private fun normalizeGroupPayload(payload: ProductOptionGroupPayload): ProductOptionGroupPayload {
        // For SINGLE groups, min and max are forced: required gives 1/1 and optional gives 0/1,
        // whatever the payload held.
        return if (payload.type == "SINGLE") {
            payload.copy(minSelect = if (payload.required) 1 else 0, maxSelect = 1)
        } else {
            // A required group with minSelect 0 is raised to 1; any other minSelect is kept.
            val min = if (payload.required && payload.minSelect == 0) 1 else payload.minSelect
            val max = when {
                // A maxSelect of zero or below is kept as is; a positive max below min is raised
                // to min. For example, min 3 and max 2 become 3/3, and min 1 and max 4 stay 1/4.
                payload.maxSelect <= 0 -> payload.maxSelect
                payload.maxSelect < min -> min
                else -> payload.maxSelect
            }
            payload.copy(minSelect = min, maxSelect = max)
        }
    }

    /**
     * Rebuilds a full payload from the loaded group so an update changes only sortOrder, which
     * defaults to the group's own value.
     */
    private fun ProductOptionGroup.toPayload(sortOrder: Int = this.sortOrder): ProductOptionGroupPayload {
        return ProductOptionGroupPayload(
            name = name,
            type = type,
            required = required,
            minSelect = minSelect,
            maxSelect = maxSelect,
            sortOrder = sortOrder
        )
    }

    /**
     * Same idea for items: all current fields are copied, and only sortOrder can be replaced.
     */
    private fun ProductOptionItem.toPayload(sortOrder: Int = this.sortOrder): ProductOptionItemPayload {
        return ProductOptionItemPayload(
            name = name,
            priceDeltaCents = priceDeltaCents,
            isActive = isActive,
            sortOrder = sortOrder
        )
    }
}

/**
 * Shared no-op defaults for the onDone callbacks, used when the caller passes none.
 */
private val saveCategoryDone = {}

private val deleteCategoryDone = {}

private val saveProductDone = {}

private val deleteProductDone = {}

/**
 * Internal, so code outside this class can sort groups in the same order that moveOptionGroup
 * uses.
 */
internal fun compareByOptionGroupSortOrder() = compareBy<ProductOptionGroup> { it.sortOrder }

/**
 * thenComparator compares names only when sortOrder ties, so equal orders still give a stable,
 * name-based sequence.
 */
internal fun Comparator<ProductOptionGroup>.thenByOptionGroupName(): Comparator<ProductOptionGroup> = thenComparator { first, second ->
    compareValues(first.name, second.name)
}

/**
 * Private item counterpart of the group ordering, used only by moveOptionItem.
 */
private fun compareByOptionItemSortOrder() = compareBy<ProductOptionItem> { it.sortOrder }

private fun Comparator<ProductOptionItem>.thenByOptionItemName(): Comparator<ProductOptionItem> = thenComparator { first, second ->
    compareValues(first.name, second.name)
}
