/*
 * Declares the store app's HTTP API as a Retrofit interface with one suspend function per request,
 * so each call must run in a coroutine and throws on a failed response instead of returning a
 * value. Relative paths resolve against the Retrofit base URL, except lookupCep, which takes its
 * own URL. The endpoints cover login and logout, store profile and settings, the catalog of
 * categories, products, option groups and items, delivery areas, orders and tables, the bot,
 * billing, agents and print agents. Typed models carry fixed shapes, while JsonObject bodies and
 * results carry free-form JSON that callers build or read by hand.
 */
package com.rentatec.loja.data

import com.google.gson.JsonObject
import com.rentatec.loja.data.model.BillingCurrent
import com.rentatec.loja.data.model.BotConfig
import com.rentatec.loja.data.model.Category
import com.rentatec.loja.data.model.CategoryPayload
import com.rentatec.loja.data.model.CloneOptionGroupsRequest
import com.rentatec.loja.data.model.CreateAgentRequest
import com.rentatec.loja.data.model.DashboardSummary
import com.rentatec.loja.data.model.DeliveryArea
import com.rentatec.loja.data.model.DeliveryAreaPayload
import com.rentatec.loja.data.model.ImageUploadResponse
import com.rentatec.loja.data.model.LoginRequest
import com.rentatec.loja.data.model.LoginResponse
import com.rentatec.loja.data.model.NewsMeta
import com.rentatec.loja.data.model.NewsResponse
import com.rentatec.loja.data.model.OrderDetails
import com.rentatec.loja.data.model.OrderSummary
import com.rentatec.loja.data.model.PaymentSettings
import com.rentatec.loja.data.model.PrintAgentConfig
import com.rentatec.loja.data.model.PrintAgentDeviceResponse
import com.rentatec.loja.data.model.Product
import com.rentatec.loja.data.model.ProductOptionGroup
import com.rentatec.loja.data.model.ProductOptionGroupPayload
import com.rentatec.loja.data.model.ProductOptionItem
import com.rentatec.loja.data.model.ProductOptionItemPayload
import com.rentatec.loja.data.model.ProductPayload
import com.rentatec.loja.data.model.PublicStoreRegisterRequest
import com.rentatec.loja.data.model.PublicStoreRegisterResponse
import com.rentatec.loja.data.model.PushTokenRequest
import com.rentatec.loja.data.model.RegisterPrintAgentDeviceRequest
import com.rentatec.loja.data.model.RotateAgentTokenResponse
import com.rentatec.loja.data.model.SalonTable
import com.rentatec.loja.data.model.StoreAgent
import com.rentatec.loja.data.model.StoreHours
import com.rentatec.loja.data.model.StoreLogoutRequest
import com.rentatec.loja.data.model.StoreMe
import com.rentatec.loja.data.model.UpdateAgentRequest
import com.rentatec.loja.data.model.UpdatePrintAgentConfigRequest
import com.rentatec.loja.data.model.ViaCepResponse
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    @POST("auth/store/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * The default argument sends a StoreLogoutRequest built from its own defaults, so a caller can
     * log out with no arguments; the Unit return discards any response body.
     */
    @POST("auth/store/logout")
    suspend fun logout(@Body request: StoreLogoutRequest = StoreLogoutRequest())

    /**
     * The result is untyped JSON, so callers read any fields from it by hand.
     */
    @POST("store/push-token")
    suspend fun pushToken(@Body body: PushTokenRequest): JsonObject

    @GET("store/me")
    suspend fun getStore(): StoreMe

    /**
     * Both PATCH endpoints take a hand-built JsonObject, so only the fields the caller adds are
     * sent, and each returns the updated StoreMe.
     */
    @PATCH("store/settings")
    suspend fun updateStoreSettings(@Body body: JsonObject): StoreMe

    @PATCH("store/me")
    suspend fun updateStore(@Body body: JsonObject): StoreMe

    @GET
    suspend fun lookupCep(@Url url: String): ViaCepResponse

    /**
     * When no limit is passed, the request is sent with limit=30 in the query string.
     */
    @GET("store/news")
    suspend fun news(@Query("limit") limit: Int = 30): NewsResponse

    @GET("store/news/meta")
    suspend fun newsMeta(): NewsMeta

    /**
     * The default empty JsonObject is serialized as {}, so the POST still carries a JSON body when
     * the caller passes nothing.
     */
    @POST("store/news/seen")
    suspend fun markNewsSeen(@Body body: JsonObject = JsonObject()): JsonObject

    @GET("store/categories")
    suspend fun categories(): List<Category>

    @POST("store/categories")
    suspend fun createCategory(@Body body: CategoryPayload): Category

    @PATCH("store/categories/{id}")
    suspend fun updateCategory(@Path("id") id: String, @Body body: CategoryPayload): Category

    /**
     * Deletes return Unit, so any response body is ignored; errors still surface as exceptions.
     */
    @DELETE("store/categories/{id}")
    suspend fun deleteCategory(@Path("id") id: String)

    /**
     * Returns the whole category list rather than just the moved category, so a caller can replace
     * its local ordering in one step.
     */
    @POST("store/categories/{id}/move")
    suspend fun moveCategory(@Path("id") id: String, @Body body: JsonObject): List<Category>

    @GET("store/products")
    suspend fun products(): List<Product>

    @POST("store/products")
    suspend fun createProduct(@Body body: ProductPayload): Product

    @PATCH("store/products/{id}")
    suspend fun updateProduct(@Path("id") id: String, @Body body: ProductPayload): Product

    @DELETE("store/products/{id}")
    suspend fun deleteProduct(@Path("id") id: String)

    /**
     * Copies option groups onto the product in the path as the request describes; the reply is
     * untyped JSON.
     */
    @POST("store/products/{id}/clone-option-groups")
    suspend fun cloneProductOptionGroups(
        @Path("id") id: String,
        @Body body: CloneOptionGroupsRequest
    ): JsonObject

    @GET("store/products/{id}/option-groups")
    suspend fun productOptionGroups(@Path("id") id: String): List<ProductOptionGroup>

    @POST("store/products/{id}/option-groups")
    suspend fun createProductOptionGroup(
        @Path("id") id: String,
        @Body body: ProductOptionGroupPayload
    ): ProductOptionGroup

    /**
     * Groups are created under a product path but updated and deleted by groupId alone, and
     * updates use PUT rather than PATCH, so the payload is sent as the whole group.
     */
    @PUT("store/option-groups/{groupId}")
    suspend fun updateProductOptionGroup(
        @Path("groupId") groupId: String,
        @Body body: ProductOptionGroupPayload
    ): ProductOptionGroup

    @DELETE("store/option-groups/{groupId}")
    suspend fun deleteProductOptionGroup(@Path("groupId") groupId: String)

    @POST("store/option-groups/{groupId}/items")
    suspend fun createProductOptionItem(
        @Path("groupId") groupId: String,
        @Body body: ProductOptionItemPayload
    ): ProductOptionItem

    /**
     * Items are addressed by both the group id and the item id, in that order in the path.
     */
    @PUT("store/option-groups/{groupId}/items/{itemId}")
    suspend fun updateProductOptionItem(
        @Path("groupId") groupId: String,
        @Path("itemId") itemId: String,
        @Body body: ProductOptionItemPayload
    ): ProductOptionItem

    @DELETE("store/option-groups/{groupId}/items/{itemId}")
    suspend fun deleteProductOptionItem(
        @Path("groupId") groupId: String,
        @Path("itemId") itemId: String
    )

    @Multipart
    @POST("store/me/logo")
    suspend fun uploadLogo(@Part file: MultipartBody.Part): StoreMe

    @Multipart
    @POST("store/me/banner")
    suspend fun uploadBanner(@Part file: MultipartBody.Part): StoreMe

    @Multipart
    @POST("store/products/{id}/image")
    suspend fun uploadProductImage(
        @Path("id") id: String,
        @Part file: MultipartBody.Part
    ): ImageUploadResponse

    @GET("store/delivery-areas")
    suspend fun deliveryAreas(): List<DeliveryArea>

    @POST("store/delivery-areas")
    suspend fun createDeliveryArea(@Body body: DeliveryAreaPayload): DeliveryArea

    @PATCH("store/delivery-areas/{id}")
    suspend fun updateDeliveryArea(@Path("id") id: String, @Body body: DeliveryAreaPayload): DeliveryArea

    @DELETE("store/delivery-areas/{id}")
    suspend fun deleteDeliveryArea(@Path("id") id: String)

    /**
     * Sits under public/ rather than store/, unlike every other path here.
     */
    @POST("public/stores/register")
    suspend fun registerStore(@Body body: PublicStoreRegisterRequest): PublicStoreRegisterResponse

    @GET("store/settings/payment")
    suspend fun payment(): PaymentSettings

    /**
     * A PUT that sends the full PaymentSettings object and returns the settings as saved.
     */
    @PUT("store/settings/payment")
    suspend fun updatePayment(@Body body: PaymentSettings): PaymentSettings

    @GET("store/settings/hours")
    suspend fun hours(): StoreHours

    @PUT("store/settings/hours")
    suspend fun updateHours(@Body body: StoreHours): StoreHours

    /**
     * POST and DELETE share one path: POST closes the store for today and DELETE reopens it; both
     * return untyped JSON.
     */
    @POST("store/settings/hours/close-today")
    suspend fun closeToday(): JsonObject

    @DELETE("store/settings/hours/close-today")
    suspend fun reopenToday(): JsonObject

    @GET("store/salon/tables")
    suspend fun salonTables(): List<SalonTable>

    @POST("store/table-sessions/{id}/close")
    suspend fun closeTableSession(@Path("id") id: String): JsonObject

    /**
     * Retrofit drops a null query value, so the default null sends no status parameter at all.
     */
    @GET("store/orders")
    suspend fun orders(@Query("status") status: String? = null): List<OrderSummary>

    @GET("store/orders/{id}")
    suspend fun order(@Path("id") id: String): OrderDetails

    /**
     * Accept, reject and printing all default to an empty {} body, so a caller adds fields only
     * when needed; each returns the updated OrderSummary.
     */
    @PATCH("store/orders/{id}/accept")
    suspend fun acceptOrder(
        @Path("id") id: String,
        @Body body: JsonObject = JsonObject()
    ): OrderSummary

    @PATCH("store/orders/{id}/reject")
    suspend fun rejectOrder(
        @Path("id") id: String,
        @Body body: JsonObject = JsonObject()
    ): OrderSummary

    @PATCH("store/orders/{id}/printing")
    suspend fun markPrinting(
        @Path("id") id: String,
        @Body body: JsonObject = JsonObject()
    ): OrderSummary

    @POST("store/orders/{id}/reprint")
    suspend fun reprint(@Path("id") id: String): JsonObject

    /**
     * Unlike the other order transitions, this one needs an explicit body and returns untyped
     * JSON.
     */
    @PATCH("store/orders/{id}/customer-status")
    suspend fun updateCustomerStatus(
        @Path("id") id: String,
        @Body body: JsonObject
    ): JsonObject

    @GET("store/dashboard/summary")
    suspend fun dashboard(): DashboardSummary

    @GET("store/bot")
    suspend fun bot(): BotConfig

    @PUT("store/bot")
    suspend fun updateBot(@Body body: JsonObject): BotConfig

    /**
     * Each WhatsApp action is a bodiless POST that returns the full BotConfig, so callers can
     * refresh their view from the reply.
     */
    @POST("store/bot/whatsapp/qr")
    suspend fun botQr(): BotConfig

    @POST("store/bot/whatsapp/refresh-status")
    suspend fun refreshBot(): BotConfig

    @POST("store/bot/whatsapp/disconnect")
    suspend fun disconnectBot(): BotConfig

    @GET("store/billing/current")
    suspend fun billingCurrent(): BillingCurrent

    /**
     * Both charge endpoints are bodiless POSTs that return the current BillingCurrent.
     */
    @POST("store/billing/current/create-charge")
    suspend fun createBillingCharge(): BillingCurrent

    @POST("store/billing/regenerate")
    suspend fun regenerateBillingCharge(): BillingCurrent

    @GET("store/agents")
    suspend fun agents(): List<StoreAgent>

    @POST("store/agents")
    suspend fun createAgent(@Body body: CreateAgentRequest): StoreAgent

    @PATCH("store/agents/{id}")
    suspend fun updateAgent(@Path("id") id: String, @Body body: UpdateAgentRequest): StoreAgent

    /**
     * Unlike the other deletes here, this one returns a JsonObject instead of Unit.
     */
    @DELETE("store/agents/{id}")
    suspend fun deleteAgent(@Path("id") id: String): JsonObject

    /**
     * Rotation returns a RotateAgentTokenResponse rather than the StoreAgent.
     */
    @POST("store/agents/{id}/rotate-token")
    suspend fun rotateAgentToken(@Path("id") id: String): RotateAgentTokenResponse

    @POST("store/print-agent-devices")
    suspend fun registerPrintAgentDevice(@Body body: RegisterPrintAgentDeviceRequest): PrintAgentDeviceResponse

    @GET("store/print-agent-config")
    suspend fun printAgentConfig(): PrintAgentConfig

    @PUT("store/print-agent-config")
    suspend fun updatePrintAgentConfig(@Body body: UpdatePrintAgentConfigRequest): PrintAgentConfig
}
