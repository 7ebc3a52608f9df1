/*
 * Label for the products tab: orange only while the shared tab state reads 1, otherwise TextSoft.
 */
package com.rentatec.loja

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MenuProductsLabel(tab: MutableState<Int>) {
    Text("Produtos", color = if (currentTab(tab) == 1) Orange else TextSoft)
}
