/*
 * Hosts the signed-in app's tabbed layout. It creates the four tab view models from the shared
 * factory and renders the chosen tab inside a Scaffold, with the store name on top and the
 * navigation items at the bottom. The selected tab, the "more" sub-screen key, a back history, the
 * exit flag and the orders start status all live in remembered state here. The dashboard
 * shortcuts, the nav bar and the orders signal all change tabs through that same state, using
 * small callback classes that capture it. System back and the "more" view model's feedback
 * snackbars are handled here in one place.
 */
package com.rentatec.loja

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rentatec.loja.ui.AppViewModel
import com.rentatec.loja.ui.DashboardViewModel
import com.rentatec.loja.ui.MenuViewModel
import com.rentatec.loja.ui.MoreViewModel
import com.rentatec.loja.ui.OrdersViewModel
import com.rentatec.loja.ui.ViewModelFactory

/**
 * The five tabs with their history. Back leaves a "more" sub-screen first, then walks the tab
 * history; with no history left it asks before closing the app. Each openOrdersSignal change
 * opens the orders tab on openOrdersInitialStatus.
 */
@Composable
fun MainShell(
    factory: ViewModelFactory,
    app: AppViewModel,
    storeName: String,
    openOrdersSignal: Int,
    openOrdersInitialStatus: String,
) {
    // viewModel() returns one instance per class for the hosting owner, so these survive
    // recomposition and tab switches; the tab screens only receive them, so their data outlives
    // the screens.
    val dashboard: DashboardViewModel = viewModel(factory = factory)
    val orders: OrdersViewModel = viewModel(factory = factory)
    val menu: MenuViewModel = viewModel(factory = factory)
    val more: MoreViewModel = viewModel(factory = factory)
    // Keys are "home", "orders", "menu", "hours" and "more"; any other value falls to the
    // dashboard branch of the when below.
    val tab = remember { mutableStateOf("home") }
    // Empty means the "more" entry list; any other value is a sub-screen key that MoreScreen
    // matches.
    val moreScreen = remember { mutableStateOf("") }
    // Back pops the last entry of this list; an empty list means back asks to exit instead.
    val history = remember { mutableStateOf(listOf<String>()) }
    val confirmExit = remember { mutableStateOf(false) }
    // Kept apart from the parameter so the dashboard shortcuts can set a status without a new
    // signal; a new signal overwrites it with openOrdersInitialStatus.
    val ordersInitialStatus = remember { mutableStateOf(openOrdersInitialStatus) }
    val snackbar = remember { SnackbarHostState() }
    // Null when the context is not a ComponentActivity; it is only handed to the exit-confirm
    // callback.
    val activity = LocalContext.current as? ComponentActivity

    // Keyed on the signal, so every new value runs this again, but a value of 0 or below does
    // nothing. For example, 0 on first composition stays on "home", and a later 1 or 2 switches to
    // orders.
    LaunchedEffect(openOrdersSignal) {
        if (openOrdersSignal > 0) {
            // Set before the tab switch, so OrdersScreen first composes with the new status.
            ordersInitialStatus.value = openOrdersInitialStatus
            mainShellSelectTab(moreScreen, tab, history, "orders")
        }
    }
    // Runs again each time the feedback object changes. showSnackbar suspends while the message is
    // shown, and a newer feedback cancels this effect and with it the snackbar still on screen.
    LaunchedEffect(more.feedback.value) {
        more.feedback.value?.let { snackbar.showSnackbar(it.message) }
    }
    // The checks run in order: first a "more" sub-screen, then the tab history, and only then the
    // exit prompt.
    BackHandler {
        when {
            // Leaves the sub-screen for the "more" list without touching history.
            tab.value == "more" && moreScreen.value.isNotEmpty() -> setMoreScreen(moreScreen, "")
            history.value.isNotEmpty() -> {
                // Pops one step. For example, history ["home","menu"] with tab "orders" becomes
                // tab "menu" and history ["home"]. The sub-screen is cleared, so a restored "more"
                // tab opens on its list.
                tab.value = history.value.last()
                history.value = history.value.dropLast(1)
                moreScreen.value = ""
            }
            else -> setConfirmExit(confirmExit, true)
        }
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            Text(
                storeName,
                color = TextMain,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = Surface2) { MainShellNavItems(tab, moreScreen, history) }
        },
        snackbarHost = { SnackbarHost(snackbar) { MainShellSnackbar(it, more) } },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // key(openOrdersSignal) drops OrdersScreen's remembered state on each new signal, so
            // it restarts with the new status. Callbacks are wrapped in remember, so the same
            // instance is kept across recompositions; they capture state holders, not values, so
            // they never go stale.
            when (tab.value) {
                "orders" -> key(openOrdersSignal) { OrdersScreen(orders, ordersInitialStatus.value) }
                "menu" -> MenuScreen(menu)
                "hours" -> HoursScreen(more)
                "more" -> MoreScreen(more, app, moreScreen.value, remember { MainShellMoreScreenChange(moreScreen) })
                else -> DashboardScreen(
                    dashboard,
                    remember { MainShellOpenNewOrders(ordersInitialStatus, moreScreen, tab, history) },
                    remember { MainShellOpenAcceptedOrders(ordersInitialStatus, moreScreen, tab, history) },
                )
            }
        }
    }

    // The dialog exists only while confirmExit is true; outside taps and "Cancelar" share the same
    // dismiss class, which clears it.
    if (confirmExit.value) {
        AlertDialog(
            onDismissRequest = remember { MainShellDismissExit(confirmExit) },
            title = { Text("Sair do app?") },
            text = { Text("Deseja fechar o RentaTec Loja?") },
            confirmButton = { TextButton(onClick = remember { MainShellConfirmExit(activity, confirmExit) }) { Text("Sair") } },
            dismissButton = { TextButton(onClick = remember { MainShellDismissExit(confirmExit) }) { Text("Cancelar") } },
        )
    }
}
