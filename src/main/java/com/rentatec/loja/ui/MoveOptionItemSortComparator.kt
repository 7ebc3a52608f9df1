package com.rentatec.loja.ui

import com.rentatec.loja.data.model.ProductOptionItem

/**
 * Sorts option items by ascending sortOrder; ties are left to a chained comparator.
 */
private fun compareByOptionItemSortOrder() = compareBy<ProductOptionItem> { it.sortOrder }
