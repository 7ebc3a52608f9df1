package com.rentatec.loja

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentatec.loja.data.model.Product
import com.rentatec.loja.ui.MenuViewModel
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

/**
 * Draws one product row: a card with name, price, category, badges, settings, edit and an active
 * switch.
 */
class ItemsContent(
    private val items: List<Product>,
    private val productDialogDelegate: MutableState<Product?>,
    private val vm: MenuViewModel,
    private val optionsProductDelegate: MutableState<Product?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        composer: Composer,
        `$changed`: Int,
    ) {
        var `$dirty` = `$changed`
        var `$composer`: Composer = composer
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // When the two low bits of $changed are unset, the scope is compared here: 4 means
        // changed, 2 means unchanged.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) 4 else 2
        }
        if (`$changed` and 48 == 0) {
            // Same check for index in the next bit pair: 32 if changed, 16 if not.
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 32 else 16
        }
        // Skips only if $dirty masked by 147 equals 146 and the composer can skip; the checks
        // above add 2 and 16, and bit 128 can only come from $changed.
        if (`$dirty` and 147 == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                `$dirty`,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
            )
        }
        // The product is read by position, so index must lie within items.
        val product = items[index]
        // Wraps the card in one group so it can be replaced as a unit; endReplaceGroup below must
        // stay paired with this call.
        `$composer`.startReplaceGroup(1439319998)
        SmartCard(
            content = rememberComposableLambda(
                1211497145,
                true,
                { `$this$SmartCard`: ColumnScope, `$composer`: Composer, `$changed`: Int ->
                    if (`$changed` and 81 == 16 && `$composer`.skipping) {
                        `$composer`.skipToGroupEnd()
                        return@rememberComposableLambda
                    }
                    if (isTraceInProgress()) {
                        traceEventStart(
                            1211497145,
                            `$changed`,
                            -1,
                            "com.rentatec.loja.MenuScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1036)",
                        )
                    }
                    Row(
                        modifier = Modifier.clickable { productDialogDelegate.value = product },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Fastfood,
                            contentDescription = null,
                            tint = Orange,
                        )
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the text column the width left over after the icon,
                        // spacer and trailing controls.
                        Column(Modifier.weight(1f)) {
                            Text(product.name, fontWeight = FontWeight.Bold)
                            val categoryName = product.categoryName
                            Text(
                                text = "${money(product.price.times(100).toInt())} - " + (categoryName ?: ""),
                                color = TextMuted,
                                maxLines = 1,
                            )
                            Spacer(Modifier.height(6.dp))
                            ProductBadges(product)
                        }
                        IconButton(
                            onClick = OptionsButtonClick(
                                vm = vm,
                                optionsProductDelegate = optionsProductDelegate,
                                product = product,
                            ),
                            content = { Icon(Icons.Default.Settings, contentDescription = null) },
                        )
                        // Does the same as tapping the row: stores this product in
                        // productDialogDelegate.
                        IconButton(
                            onClick = { productDialogDelegate.value = product },
                            content = { Icon(Icons.Default.Edit, contentDescription = null) },
                        )
                        // The switch shows product.active; changes go to ActiveSwitchChange with
                        // vm and this product.
                        Switch(
                            checked = product.active,
                            onCheckedChange = ActiveSwitchChange(vm, product),
                        )
                    }
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                },
                `$composer`,
                54,
            ),
            composer = `$composer`,
            `$changed` = 6,
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
