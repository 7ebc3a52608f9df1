/*
 * Draws one status filter chip in a lazy list of status filters. The chip's status value is
 * compared with the view model's current status to decide whether it is selected. Clicks go to
 * OrderRefreshAction along with the chip's pair. The label is built from the status counts map and
 * the same pair.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.rentatec.loja.ui.OrdersViewModel

/**
 * Renders one status filter chip from items[index]. An index outside items throws. Chip
 * colours follow the same selected flag.
 */
class OrdersStatusChipItem(
    private val items: List<Pair<String, String>>,
    private val vm: OrdersViewModel,
    private val statusCounts: Map<String, Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The first element of each pair is the status value compared with vm.status. The second
        // element is left for the label to use.
        val (value, _) = items[index]
        val selected = vm.status.value == value
        // The border gets its own copy of the selection test through filterChipBorder, with
        // enabled fixed to true. If the selection rule changes, this test and selected must change
        // together.
        FilterChip(
            selected = selected,
            onClick = OrderRefreshAction(vm, items[index]),
            label = { OrderStatusCountLabel(statusCounts, items[index]) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = Surface2,
                labelColor = TextSoft,
                selectedContainerColor = Orange,
                selectedLabelColor = Color.White
            ),
            border = FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = vm.status.value == value,
                borderColor = Color(0xFF3A4350),
                selectedBorderColor = Orange
            )
        )
    }
}
