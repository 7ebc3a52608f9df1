/*
 * Holds three integer counters that all default to zero, with revenue stored as whole cents.
 */
package com.rentatec.loja.data.model

data class DashboardSummary(
    val newOrders: Int = 0,
    val ordersToday: Int = 0,
    val revenueTodayCents: Int = 0
)
