/*
 * Turns an "open orders" intent into two Compose state fields that RentaTecRoot reads. The intent
 * can launch the activity or reach it while it is already running. Each matching intent stores the
 * requested tab name and increments a counter, so the UI gets a new value even when the same tab
 * is requested twice in a row.
 */
package com.rentatec.loja

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    private var openOrdersSignal by mutableStateOf(0)
    /**
     * Stays "NEW" until an ACTION_OPEN_ORDERS intent supplies a tab.
     */
    private var openOrdersInitialStatus by mutableStateOf("NEW")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent?.action == ACTION_OPEN_ORDERS) {
            openOrdersInitialStatus = intent.openOrderTab()
            // Both fields are set before setContent, so the first composition already sees the
            // request.
            openOrdersSignal++
        }
        setContent {
            RentaTecRoot(
                openOrdersRequested = openOrdersSignal,
                requestedOrderTabName = openOrdersInitialStatus
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later reads of intent return this one and not the
        // launch intent.
        setIntent(intent)
        if (intent.action == ACTION_OPEN_ORDERS) {
            openOrdersInitialStatus = intent.openOrderTab()
            openOrdersSignal++
        }
    }

    companion object {
        const val ACTION_OPEN_ORDERS = "OPEN_ORDERS"
        const val EXTRA_OPEN_ORDER_TAB = "openOrderTab"
    }
}
