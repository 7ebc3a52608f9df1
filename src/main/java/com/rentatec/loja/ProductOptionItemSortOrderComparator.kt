/*
 * Orders product option items by ascending sortOrder; equal values compare as 0.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.ProductOptionItem

internal class ProductOptionItemSortOrderComparator : Comparator<ProductOptionItem> {
    override fun compare(a: ProductOptionItem, b: ProductOptionItem): Int =
        compareValues(a.sortOrder, b.sortOrder)
}
