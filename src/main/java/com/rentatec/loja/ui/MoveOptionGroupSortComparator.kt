package com.rentatec.loja.ui

import com.rentatec.loja.data.model.ProductOptionGroup

/**
 * Sorts option groups by ascending sortOrder; ties are left to a chained comparator.
 */
private fun compareByOptionGroupSortOrder() = compareBy<ProductOptionGroup> { it.sortOrder }
