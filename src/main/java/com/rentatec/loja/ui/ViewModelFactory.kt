/*
 * Creates the listed ViewModels, giving each the one StoreRepository this factory holds.
 */
package com.rentatec.loja.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.rentatec.loja.data.StoreRepository

class ViewModelFactory(
    private val repo: StoreRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Compares exact classes, so a subclass or unlisted type throws IllegalStateException; the
        // unchecked cast to T holds because each branch builds the requested class.
        return when (modelClass) {
            AppViewModel::class.java -> AppViewModel(repo)
            DashboardViewModel::class.java -> DashboardViewModel(repo)
            OrdersViewModel::class.java -> OrdersViewModel(repo)
            MenuViewModel::class.java -> MenuViewModel(repo)
            MoreViewModel::class.java -> MoreViewModel(repo)
            else -> error("Unknown ViewModel: ${modelClass.name}")
        } as T
    }
}
