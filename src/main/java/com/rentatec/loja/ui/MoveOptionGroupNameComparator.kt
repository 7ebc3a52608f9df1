package com.rentatec.loja.ui

import com.rentatec.loja.data.model.ProductOptionGroup

import java.util.Comparator

/**
 * Runs only when the base comparator returns 0; then orders by name.
 */
private fun Comparator<ProductOptionGroup>.thenByOptionGroupName(): Comparator<ProductOptionGroup> = thenComparator { first, second ->
    compareValues(first.name, second.name)
}
