/*
 * Wraps the store API in one repository that adds input cleanup, session storage and
 * device-specific print-agent checks on top of plain pass-through calls. Login writes the returned
 * token and store fields to SessionStore. Logout tells the server which push token and device to
 * drop, then clears the session whatever the server answers. Device id, printer setup and
 * print-agent mode come from the optional DeviceConfigStore; without it, device ids are empty or
 * null and local printer calls do nothing. ensureEmbeddedPrintAgentRunning must pass before a
 * print sync is triggered, and most other methods forward straight to ApiService.
 */
package com.rentatec.loja.data

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.rentatec.loja.BuildConfig
import com.rentatec.loja.data.model.BotConfig
import com.rentatec.loja.data.model.Category
import com.rentatec.loja.data.model.CategoryPayload
import com.rentatec.loja.data.model.CloneOptionGroupsRequest
import com.rentatec.loja.data.model.CreateAgentRequest
import com.rentatec.loja.data.model.DeliveryArea
import com.rentatec.loja.data.model.DeliveryAreaPayload
import com.rentatec.loja.data.model.LoginRequest
import com.rentatec.loja.data.model.PaymentSettings
import com.rentatec.loja.data.model.PrintAgentConfig
import com.rentatec.loja.data.model.PrintAgentDeviceResponse
import com.rentatec.loja.data.model.Product
import com.rentatec.loja.data.model.ProductOptionGroupPayload
import com.rentatec.loja.data.model.ProductOptionItemPayload
import com.rentatec.loja.data.model.ProductPayload
import com.rentatec.loja.data.model.PublicStoreRegisterRequest
import com.rentatec.loja.data.model.PublicStoreRegisterResponse
import com.rentatec.loja.data.model.PushTokenRequest
import com.rentatec.loja.data.model.RegisterPrintAgentDeviceRequest
import com.rentatec.loja.data.model.RotateAgentTokenResponse
import com.rentatec.loja.data.model.StoreAgent
import com.rentatec.loja.data.model.StoreHours
import com.rentatec.loja.data.model.StoreLogoutRequest
import com.rentatec.loja.data.model.StoreMe
import com.rentatec.loja.data.model.UpdateAgentRequest
import com.rentatec.loja.data.model.UpdatePrintAgentConfigRequest
import com.rentatec.loja.data.model.ViaCepResponse
import com.rentatec.loja.printagent.StoreAgentPrintCoordinator
import com.rentatec.loja.printagent.service.PollingCoordinator
import com.rentatec.loja.printagent.service.PollingForegroundService

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads the whole content into memory and sends it as one form part under a fixed file name. An
 * unopenable stream yields an empty body, and an unknown MIME type falls back to image/jpeg.
 */
private fun Uri.toPart(context: Context, field: String): MultipartBody.Part {
    val bytes = context.contentResolver.openInputStream(this)?.use { it.readBytes() }
        ?: ByteArray(0)
    val type = context.contentResolver.getType(this) ?: "image/jpeg"
    val body = bytes.toRequestBody(type.toMediaTypeOrNull())
    return MultipartBody.Part.createFormData(field, "rentatec-image", body)
}

// Resumes with the task result, or null when the task did not succeed.
private suspend fun <T> Task<T>.awaitOrNull(): T? = suspendCoroutine { continuation ->
    addOnCompleteListener { task ->
        continuation.resume(if (task.isSuccessful) task.result else null)
    }
}

/**
 * deviceStore is optional; every device-level feature below checks it and degrades to empty ids,
 * false or a no-op when it is absent.
 */
class StoreRepository(
    private val api: ApiService,
    private val sessionStore: SessionStore,
    private val deviceStore: DeviceConfigStore? = null,
) {
    val session = sessionStore.state
    /**
     * Without a device store this is a constant flow of false.
     */
    val persistentNewOrderSoundEnabled = deviceStore?.persistentNewOrderSoundEnabled ?: flowOf(false)
    /**
     * One realtime client per repository, built on the same SessionStore; orderEvents simply hands
     * out its flow.
     */
    private val orderRealtimeClient = OrderRealtimeClient(sessionStore)

    /**
     * Only the email is trimmed; the password is sent unchanged. If the API call throws, nothing
     * is saved and the exception reaches the caller.
     */
    suspend fun login(email: String, password: String) {
        val response = api.login(LoginRequest(email.trim(), password))
        sessionStore.save(
            SessionState(response.token, response.store.id, response.store.name, response.store.slug),
        )
    }

    suspend fun registerStore(request: PublicStoreRegisterRequest): PublicStoreRegisterResponse {
        // Cleans the form before sending: the email is lower-cased, the zip code keeps digits only
        // ("12345-678" becomes "12345678"), the state is upper-cased (" sp " becomes "SP"), and
        // blank optional fields become null.
        val normalized = request.copy(
            name = request.name.trim(),
            email = request.email.trim().lowercase(),
            addressZipCode = request.addressZipCode.filter(Char::isDigit),
            addressCity = request.addressCity.trim(),
            addressState = request.addressState.trim().uppercase(),
            addressDistrict = request.addressDistrict.trim(),
            addressStreet = request.addressStreet.trim(),
            addressNumber = request.addressNumber.trim(),
            addressComplement = request.addressComplement?.trim()?.takeIf { it.isNotBlank() },
            addressReference = request.addressReference?.trim()?.takeIf { it.isNotBlank() },
        )
        return api.registerStore(normalized)
    }

    suspend fun lookupCep(cep: String): ViaCepResponse {
        val digits = cep.filter(Char::isDigit)
        // The URL is built by direct concatenation, so CEP_URL must end with a slash; "12345-678"
        // requests CEP_URL + "ws/12345678/json/".
        return api.lookupCep("${BuildConfig.CEP_URL}ws/$digits/json/")
    }

    suspend fun logout() {
        // Any Firebase failure or unsuccessful task yields null, so logout continues without a
        // push token.
        val pushToken = runCatching { FirebaseMessaging.getInstance().token.awaitOrNull() }.getOrNull()
        val deviceId = deviceStore?.getOrCreateDeviceId()
        // Blank values are sent as null. A failed server call is only logged, so the local logout
        // below still happens offline.
        runCatching {
            api.logout(StoreLogoutRequest(pushToken?.takeIf(String::isNotBlank), deviceId?.takeIf(String::isNotBlank)))
        }.onSuccess {
            Log.i("PushToken", "logout enviado; tokenPresente=${!pushToken.isNullOrBlank()} deviceId=${deviceId.orEmpty()}")
        }.onFailure { error ->
            Log.e("PushToken", "falha ao desativar token no logout: ${error.message}", error)
        }
        // Runs after the server call in every case, ending the local session even if the server
        // could not be reached.
        sessionStore.clear()
    }

    /**
     * deviceId is null when no device store is configured.
     */
    suspend fun registerPushToken(token: String, role: String = "PANEL"): JsonObject {
        val deviceId = deviceStore?.getOrCreateDeviceId()
        return api.pushToken(PushTokenRequest(token = token, role = role, deviceId = deviceId))
    }

    /**
     * The PANEL role is always registered first; if that call throws, the agent check below never
     * runs.
     */
    suspend fun registerPushTokensForCurrentDevice(token: String, reason: String = "manual") {
        // Empty when there is no device store; this value is compared with the server's active
        // device id below.
        val deviceId = deviceStore?.getOrCreateDeviceId().orEmpty()
        registerPushToken(token, role = "PANEL")
        Log.i("PushToken", "role PANEL registrada reason=$reason deviceId=$deviceId")
        // A failed config load is only logged; a null config then skips the agent role.
        val agentConfig = runCatching { printAgentConfig() }
            .onFailure { error -> Log.e("PushToken", "Falha ao carregar modo para ANDROID_AGENT ($reason): ${error.message}", error) }
            .getOrNull()
        // The agent role is only registered when this device is the store's active print device.
        if (agentConfig?.mode == "ANDROID_DEVICE" && agentConfig.activeAndroidDeviceId == deviceId) {
            registerPushToken(token, role = "ANDROID_AGENT")
            Log.i("PushToken", "role ANDROID_AGENT registrada reason=$reason deviceId=$deviceId")
        } else {
            Log.i("PushToken", "role ANDROID_AGENT ignorada reason=$reason mode=${agentConfig?.mode ?: "unknown"} activeAndroidDeviceId=${agentConfig?.activeAndroidDeviceId.orEmpty()} deviceId=$deviceId")
        }
    }

    /**
     * Returns "" when no device store is configured.
     */
    suspend fun deviceId(): String = deviceStore?.getOrCreateDeviceId().orEmpty()

    suspend fun savePersistentNewOrderSoundEnabled(enabled: Boolean) {
        deviceStore?.savePersistentNewOrderSoundEnabled(enabled)
    }

    suspend fun localPrinterConfig(): LocalPrinterConfig? {
        // Printer setup is stored per store id from the current session snapshot, so it returns
        // null when logged out or without a device store.
        val storeId = sessionStore.state.first().storeId ?: return null
        return deviceStore?.loadPrinterConfig(storeId)
    }

    suspend fun saveLocalPrinterConfig(config: LocalPrinterConfig) {
        // Does nothing when no store is in the session.
        val storeId = sessionStore.state.first().storeId ?: return
        deviceStore?.savePrinterConfig(storeId, config)
    }

    suspend fun printAgentConfig(): PrintAgentConfig = api.printAgentConfig()

    suspend fun updatePrintAgentConfig(mode: String, activeAndroidDeviceId: String? = null): PrintAgentConfig {
        val response = api.updatePrintAgentConfig(UpdatePrintAgentConfigRequest(mode, activeAndroidDeviceId))
        // Prefers the store id echoed by the server and falls back to the session; the mode is
        // cached locally only when a non-blank id is found.
        val storeId = response.storeId ?: sessionStore.state.first().storeId
        if (!storeId.isNullOrBlank()) deviceStore?.savePrintAgentMode(storeId, response.mode)
        return response
    }

    suspend fun registerPrintAgentDevice(name: String? = null): PrintAgentDeviceResponse {
        val deviceId = deviceStore?.getOrCreateDeviceId().orEmpty()
        // The device id is "" without a device store, and the optional name is sent as the label.
        return api.registerPrintAgentDevice(RegisterPrintAgentDeviceRequest(deviceId = deviceId, label = name))
    }

    suspend fun ensureEmbeddedPrintAgentRunning(context: Context, reason: String = "ensure"): Boolean {
        // Checks run in order, and the first failure returns false. A config load failure returns
        // without touching the service. A mode, device or local printer mismatch stops the polling
        // service. A closed store also stops it. Only then is a coordinator asked to start.
        val storeId = sessionStore.state.first().storeId
        val deviceId = deviceStore?.getOrCreateDeviceId().orEmpty()
        val agentConfig = runCatching { printAgentConfig() }
            .onFailure { error -> Log.e("StorePrintAgent", "Falha ao carregar modo do agente ($reason): ${error.message}", error) }
            .getOrNull()
            ?: return false
        val localConfig = storeId?.let { deviceStore?.loadPrinterConfig(it) }
        Log.i(
            "StorePrintAgent",
            "ensure reason=$reason mode=${agentConfig.mode} deviceId=$deviceId activeAndroidDeviceId=${agentConfig.activeAndroidDeviceId} " +
                "agentType=${localConfig?.agentType} printerMode=${localConfig?.mode} paper=${localConfig?.paperSize} printerValid=${localConfig?.hasValidPrinterTarget()} authValid=${localConfig?.agentTokenValidated}",
        )
        // All three must hold: mode "ANDROID_DEVICE", this device chosen as active, and a valid
        // local printer config (a null config counts as invalid). For example, an active id "abc"
        // on device "xyz" stops the service.
        if (agentConfig.mode != "ANDROID_DEVICE" || agentConfig.activeAndroidDeviceId != deviceId || localConfig?.isValid != true) {
            PollingForegroundService.stop(context.applicationContext)
            return false
        }
        // If the store cannot be fetched, storeToday is null, neither closed test matches, and
        // start-up proceeds.
        val storeToday = runCatching { getStore() }.getOrNull()
        if (storeToday?.isOpenNow == false || storeToday?.isTemporarilyClosedToday == true) {
            Log.i("StorePrintAgent", "ensure bloqueado: loja fechada ($reason)")
            PollingForegroundService.stop(context.applicationContext)
            return false
        }
        // These two exits return false without stopping the service.
        val application = context.applicationContext as? Application ?: return false
        val currentDeviceConfig = deviceStore ?: return false
        // A new coordinator is built on every call; its startIfAllowed result is the final answer.
        val coordinator = StoreAgentPrintCoordinator(application, this, sessionStore, currentDeviceConfig)
        return coordinator.startIfAllowed()
    }

    suspend fun triggerEmbeddedPrintSync(context: Context, reason: String = "manual"): Boolean {
        // Runs the full gating first, so a sync is only requested on a device allowed to run the
        // agent.
        if (!ensureEmbeddedPrintAgentRunning(context, reason)) return false
        // A failed sync Result is logged and reported as false.
        return PollingCoordinator.triggerSync(reason).onFailure { error ->
            Log.e("StorePrintAgent", "Falha no ciclo manual ($reason): ${error.message}", error)
        }.isSuccess
    }

    suspend fun getStore(): StoreMe = api.getStore()

    suspend fun updateStoreName(name: String): StoreMe {
        // The body carries only the name field.
        val body = JsonObject().apply { addProperty("name", name) }
        return api.updateStore(body)
    }

    suspend fun updateOrderFlowSettings(
        enableTracking: Boolean,
        autoAccept: Boolean,
        rejectMessage: String?,
        preparingMessage: String?,
        readyForPickupMessage: String?,
        outForDeliveryMessage: String?,
        deliveredMessage: String?,
    ): StoreMe {
        // Gson writes a null String argument as JSON null, so null messages are sent explicitly
        // rather than omitted.
        val body = JsonObject().apply {
            addProperty("enableOrderTracking", enableTracking)
            addProperty("autoAcceptOrders", autoAccept)
            addProperty("orderRejectMessage", rejectMessage)
            addProperty("orderPreparingMessage", preparingMessage)
            addProperty("orderReadyForPickupMessage", readyForPickupMessage)
            addProperty("orderOutForDeliveryMessage", outForDeliveryMessage)
            addProperty("orderDeliveredMessage", deliveredMessage)
        }
        return api.updateStore(body)
    }

    suspend fun updateFreeDeliveryWithoutNeighborhood(enabled: Boolean): StoreMe {
        val body = JsonObject().apply {
            addProperty("freeDeliveryWithoutNeighborhood", enabled)
        }
        // The settings response is discarded and the store is fetched again, so this costs two
        // requests and returns the refreshed StoreMe.
        api.updateStoreSettings(body)
        return api.getStore()
    }

    suspend fun updateOrderBehaviorSettings(
        enableTracking: Boolean,
        autoAccept: Boolean,
    ): StoreMe {
        val body = JsonObject().apply {
            addProperty("enableOrderTracking", enableTracking)
            addProperty("autoAcceptOrders", autoAccept)
        }
        return api.updateStore(body)
    }

    suspend fun updateSystemOrderMessages(
        rejectMessage: String?,
        preparingMessage: String?,
        readyForPickupMessage: String?,
        outForDeliveryMessage: String?,
        deliveredMessage: String?,
    ): StoreMe {
        val body = JsonObject().apply {
            addProperty("orderRejectMessage", rejectMessage)
            addProperty("orderPreparingMessage", preparingMessage)
            addProperty("orderReadyForPickupMessage", readyForPickupMessage)
            addProperty("orderOutForDeliveryMessage", outForDeliveryMessage)
            addProperty("orderDeliveredMessage", deliveredMessage)
        }
        return api.updateStore(body)
    }

    suspend fun uploadLogo(context: Context, uri: Uri): StoreMe =
        api.uploadLogo(uri.toPart(context, "file"))

    suspend fun uploadBanner(context: Context, uri: Uri): StoreMe =
        api.uploadBanner(uri.toPart(context, "file"))

    suspend fun dashboard() = api.dashboard()

    suspend fun orders(status: String? = null) = api.orders(status)

    fun orderEvents(): Flow<Unit> = orderRealtimeClient.orderEvents()

    suspend fun order(id: String) = api.order(id)

    suspend fun reprint(id: String) = api.reprint(id)

    suspend fun markPrinting(id: String) = api.markPrinting(id)

    suspend fun acceptOrder(id: String) = api.acceptOrder(id)

    suspend fun rejectOrder(id: String) = api.rejectOrder(id)

    suspend fun updateCustomerStatus(id: String, status: String) {
        // The server response is discarded; errors still propagate.
        val body = JsonObject().apply { addProperty("status", status) }
        api.updateCustomerStatus(id, body)
    }

    suspend fun categories() = api.categories()

    suspend fun createCategory(name: String) = api.createCategory(CategoryPayload(name))

    suspend fun updateCategory(category: Category) =
        api.updateCategory(category.id, CategoryPayload(category.name, category.active))

    suspend fun deleteCategory(id: String) {
        api.deleteCategory(id)
    }

    suspend fun moveCategory(id: String, direction: String): List<Category> {
        // direction is passed through unchecked, and the server's reordered list is returned.
        val body = JsonObject().apply { addProperty("direction", direction) }
        return api.moveCategory(id, body)
    }

    suspend fun products() = api.products()

    suspend fun createProduct(payload: ProductPayload) = api.createProduct(payload)

    suspend fun updateProduct(id: String, payload: ProductPayload) =
        api.updateProduct(id, payload)

    suspend fun uploadProductImage(context: Context, productId: String, uri: Uri) =
        api.uploadProductImage(productId, uri.toPart(context, "file"))

    suspend fun deleteProduct(id: String) {
        api.deleteProduct(id)
    }

    suspend fun productOptionGroups(productId: String) = api.productOptionGroups(productId)

    suspend fun cloneProductOptionGroups(productId: String, sourceProductId: String, mode: String) =
        api.cloneProductOptionGroups(
            productId,
            CloneOptionGroupsRequest(sourceProductId, mode),
        )

    suspend fun createProductOptionGroup(productId: String, payload: ProductOptionGroupPayload) =
        api.createProductOptionGroup(productId, payload)

    suspend fun updateProductOptionGroup(groupId: String, payload: ProductOptionGroupPayload) =
        api.updateProductOptionGroup(groupId, payload)

    suspend fun deleteProductOptionGroup(groupId: String) {
        api.deleteProductOptionGroup(groupId)
    }

    suspend fun createProductOptionItem(groupId: String, payload: ProductOptionItemPayload) =
        api.createProductOptionItem(groupId, payload)

    suspend fun updateProductOptionItem(groupId: String, itemId: String, payload: ProductOptionItemPayload) =
        api.updateProductOptionItem(groupId, itemId, payload)

    suspend fun deleteProductOptionItem(groupId: String, itemId: String) {
        api.deleteProductOptionItem(groupId, itemId)
    }

    suspend fun toggleProduct(product: Product): Product {
        // Rebuilds the full payload from the product with only active flipped; arguments are
        // positional and must follow ProductPayload's parameter order. A null pricing rule is sent
        // as "SUM".
        return updateProduct(
            product.id,
            ProductPayload(
                product.name,
                product.composition,
                product.categoryId,
                product.price,
                !product.active,
                product.isPromo,
                product.isOnSale,
                product.isFeatured,
                product.isNew,
                product.promoPriceCents,
                product.pricingRule ?: "SUM",
            ),
        )
    }

    suspend fun hours() = api.hours()

    suspend fun updateHours(hours: StoreHours) = api.updateHours(hours)

    suspend fun closeToday() = api.closeToday()

    suspend fun reopenToday() = api.reopenToday()

    suspend fun payment() = api.payment()

    suspend fun updatePayment(settings: PaymentSettings) = api.updatePayment(settings)

    suspend fun bot() = api.bot()

    /**
     * Shares the update endpoint with updateBotMessages, but the body holds only the enabled flag.
     */
    suspend fun setBotEnabled(enabled: Boolean): BotConfig {
        val body = JsonObject().apply { addProperty("enabled", enabled) }
        return api.updateBot(body)
    }

    suspend fun updateBotMessages(menuTemplate: String?, pixTemplate: String?, closedMessage: String?): BotConfig {
        // Null templates become JSON null in the body.
        val body = JsonObject().apply {
            addProperty("menuTemplate", menuTemplate)
            addProperty("pixTemplate", pixTemplate)
            addProperty("closedMessage", closedMessage)
        }
        return api.updateBot(body)
    }

    suspend fun botQr() = api.botQr()

    suspend fun refreshBot() = api.refreshBot()

    suspend fun disconnectBot() = api.disconnectBot()

    suspend fun salonTables() = api.salonTables()

    suspend fun closeTableSession(id: String): JsonObject = api.closeTableSession(id)

    suspend fun deliveryAreas() = api.deliveryAreas()

    suspend fun createDeliveryArea(payload: DeliveryAreaPayload) =
        api.createDeliveryArea(payload)

    suspend fun updateDeliveryArea(area: DeliveryArea) =
        api.updateDeliveryArea(
            area.id,
            DeliveryAreaPayload(area.name, area.feeCents, area.isActive, area.sortOrder),
        )

    suspend fun deleteDeliveryArea(id: String) {
        api.deleteDeliveryArea(id)
    }

    suspend fun billingCurrent() = api.billingCurrent()

    suspend fun createBillingCharge() = api.createBillingCharge()

    suspend fun regenerateBillingCharge() = api.regenerateBillingCharge()

    suspend fun news() = api.news()

    suspend fun newsMeta() = api.newsMeta()

    suspend fun markNewsSeen(): JsonObject = api.markNewsSeen()

    suspend fun agents(): List<StoreAgent> = api.agents()

    suspend fun createAgent(name: String): StoreAgent = api.createAgent(CreateAgentRequest(name))

    suspend fun rotateAgentToken(id: String): RotateAgentTokenResponse = api.rotateAgentToken(id)

    /**
     * Only the name and active flag are sent for the agent's id.
     */
    suspend fun updateAgent(agent: StoreAgent): StoreAgent = api.updateAgent(agent.id, UpdateAgentRequest(agent.name, agent.isActive))

    suspend fun deleteAgent(id: String): JsonObject = api.deleteAgent(id)

}
