package com.rentatec.loja.ui

import com.rentatec.loja.data.model.ProductOptionItem

import java.util.Comparator

/**
 * Runs only when the base comparator returns 0; then orders by name.
 */
private fun Comparator<ProductOptionItem>.thenByOptionItemName(): Comparator<ProductOptionItem> = thenComparator { first, second ->
    compareValues(first.name, second.name)
}
