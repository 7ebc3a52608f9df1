/*
 * Singleton function object returning a category's id, widened to Any.
 */
package com.rentatec.loja

import com.rentatec.loja.data.model.Category

internal object CategoryIdSelector : (Category) -> Any {
    override fun invoke(category: Category): Any = category.id
}
