/*
 * Shows a single-line label for a status pair, using the first element as the lookup key and the
 * second as the display text.
 */
package com.rentatec.loja

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun OrderStatusCountLabel(
    statusCounts: Map<String, Int>,
    item: Pair<String, String>,
) {
    // A status missing from the map is shown with a count of (0).
    val count = statusCounts[item.first] ?: 0
    // Closed statuses are shown without a count
    Text(
        if (item.first in listOf("FINISHED", "CANCELLED")) item.second else "${item.second} ($count)",
        maxLines = 1,
    )
}
