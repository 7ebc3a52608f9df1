/*
 * Holds a store's profile, open state, pickup and delivery options, and the messages for each
 * order status; most fields are nullable and default to null.
 */
package com.rentatec.loja.data.model

/**
 * Only three flags are non-nullable: autoAcceptOrders defaults to true, while
 * freeDeliveryWithoutNeighborhood and enableOrderTracking default to false.
 */
data class StoreMe(
    val id: String? = null,
    val name: String? = null,
    val slug: String? = null,
    val email: String? = null,
    val isOpenNow: Boolean? = null,
    val isTemporarilyClosedToday: Boolean? = null,
    val logoUrl: String? = null,
    val bannerUrl: String? = null,
    val allowPickup: Boolean? = null,
    val allowDelivery: Boolean? = null,
    val freeDeliveryWithoutNeighborhood: Boolean = false,
    val enableOrderTracking: Boolean = false,
    val autoAcceptOrders: Boolean = true,
    val orderRejectMessage: String? = null,
    val orderPreparingMessage: String? = null,
    val orderReadyForPickupMessage: String? = null,
    val orderOutForDeliveryMessage: String? = null,
    val orderDeliveredMessage: String? = null
)
