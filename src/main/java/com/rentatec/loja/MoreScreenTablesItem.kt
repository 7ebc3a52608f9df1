/*
 * Draws one menu row for a lazy list whose click handler is a MoreScreenTablesAction built from
 * the caller's onScreenChange callback.
 */
package com.rentatec.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.runtime.Composable

class MoreScreenTablesItem(private val onScreenChange: (String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MenuAction("Mesas / Salao", Icons.Default.TableRestaurant, MoreScreenTablesAction(onScreenChange))
    }
}
