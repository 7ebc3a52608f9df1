/*
 * Label for the categories tab: orange while the shared tab state reads 0, otherwise TextSoft.
 */
package com.rentatec.loja

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MenuCategoriesLabel(tab: MutableState<Int>) {
    Text("Categorias", color = if (currentTab(tab) == 0) Orange else TextSoft)
}
