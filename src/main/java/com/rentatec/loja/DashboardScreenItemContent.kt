/*
 * Wraps the menu-link card content in SmartCard so it fits as one item of a lazy list.
 */
package com.rentatec.loja

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.DashboardScreenItemContent(
    menuUrl: String?,
    context: Context
)
{
    SmartCard {
        DashboardScreenCardContent(menuUrl, context)
    }
}
