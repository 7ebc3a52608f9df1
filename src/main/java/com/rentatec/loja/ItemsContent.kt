/*
 * Renders one entry of a lazy product list as a card row. The product is taken from items by the
 * index the caller passes, so that index must lie within the bounds of items. The row tap, the
 * settings button, the edit button and the switch each get their own handler object. Each handler
 * is built from this product plus the shared productDialog, optionsProduct or vm state.
 */
package com.rentatec.loja

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.Product
import com.rentatec.loja.ui.MenuViewModel
import kotlin.math.roundToInt

/**
 * Holds the list and the shared states once, so each call needs only the scope and an index.
 */
class ItemsContent(
    private val items: List<Product>,
    private val productDialog: MutableState<Product?>,
    private val vm: MenuViewModel,
    private val optionsProduct: MutableState<Product?>,
) {
    /**
     * The scope is used only to call ProductBadgesItemContent as a LazyItemScope extension.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val product = items[index]
        SmartCard {
                    Row(
                        modifier = Modifier.clickable(onClick = ProductRowClick(product, productDialog)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Fastfood,
                            contentDescription = null,
                            tint = Orange,
                        )
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives this column the row width left over after the icon,
                        // spacer, buttons and switch, so long text is squeezed here.
                        Column(Modifier.weight(1f)) {
                            Text(product.name, fontWeight = FontWeight.Bold)
                            // The price is scaled to whole hundredths and rounded before money is
                            // called. For example, 9.99 times 100 can land slightly off 999 in
                            // floating point, and roundToInt yields 999. A null categoryName
                            // leaves the line ending in "- ".
                            Text(
                                text = "${money((product.price * 100).roundToInt())} - " + (product.categoryName ?: ""),
                                color = TextMuted,
                                maxLines = 1,
                            )
                            Spacer(Modifier.height(6.dp))
                            scope.ProductBadgesItemContent(product)
                        }
                        // The settings button gets a handler holding vm, optionsProduct and this
                        // product; what it does with them is up to ProductOptionsOpener.
                        IconButton(
                            onClick = ProductOptionsOpener(
                                viewModel = vm,
                                optionsProduct = optionsProduct,
                                product = product,
                            ),
                            content = { Icon(Icons.Default.Settings, contentDescription = null) },
                        )
                        // Does the same as tapping the row: stores this product in
                        // productDialog.
                        IconButton(
                            onClick = ShowProductDialog(product, productDialog),
                            content = { Icon(Icons.Default.Edit, contentDescription = null) },
                        )
                        // The switch shows product.active; changes go to ProductToggle with
                        // vm and this product.
                        Switch(
                            checked = product.active,
                            onCheckedChange = ProductToggle(vm, product),
                        )
                    }
        }
    }
}
