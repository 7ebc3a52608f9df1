// Stand-in for the store backend, which can't be had here: serves the panel API (data/ApiService.kt), the print
// agent's API and event stream (printagent/api/AgentApiClient.kt, ui/TokenChecker.kt), the order-event stream
// (data/OrderRealtimeClient.kt) and the ViaCEP-style postal-code lookup, on in-memory state seeded from
// stubs/seed.json. Written from the app's callers; compiled with the test sources. Run alone: main(port, seedFile).
package com.rentatec.loja.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentatec.loja.data.model.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** One order: the fields of OrderSummary and OrderDetails together (list and detail share this shape). */
data class StubOrder(
    val id: String = "", var shortId: String? = null, var customerName: String? = null, var customerPhone: String? = null,
    var status: String = "NEW", var customerOrderStatus: String? = null, var customerOrderStatusUpdatedAt: String? = null,
    var fulfillmentType: String? = null, var notes: String? = null, var addressLine: String? = null,
    var addressNumber: String? = null, var addressNeighborhood: String? = null, var addressCity: String? = null,
    var addressReference: String? = null, var paymentMethod: String? = null, var paidStatus: String? = null,
    var trackingEnabled: Boolean = false, var total: Double = 0.0, var deliveryFeeCents: Int = 0,
    var convenienceFeeCents: Int = 0, var changeForCents: Int? = null, var rejectedAt: String? = null,
    var createdAt: String? = null, var items: List<OrderItem> = emptyList(),
)

/** A print job: a kitchen ticket for an order (KITCHEN_ORDER) or a closed table's summary (CASHIER_TABLE_SUMMARY). */
data class StubPrintJob(
    val id: String = "", val type: String = "KITCHEN_ORDER", val orderId: String? = null, var status: String = "QUEUED",
    var deviceId: String? = null, var reason: String? = null, val printCopies: Int = 1, val createdAt: String? = null,
    var updatedAt: String? = null, val data: JsonObject = JsonObject(),
)

data class StubTableSession(val id: String = "", val tableId: String = "", var status: String = "OPEN", val items: List<OrderItem> = emptyList(), val totalCents: Int = 0)

/** Everything one store owns. The app's own model classes hold the records it reads. */
class StubStore(
    var id: String = "", var email: String = "", var phone: String = "", var password: String = "",
    var me: StoreMe = StoreMe(), var hours: StoreHours = StoreHours(timezone = "America/Sao_Paulo"),
    var payment: PaymentSettings = PaymentSettings(), var bot: BotConfig = BotConfig(), var billing: BillingCurrent = BillingCurrent(),
    var printAgentConfig: PrintAgentConfig = PrintAgentConfig(), var registration: PublicStoreRegisterRequest? = null,
    val categories: MutableList<Category> = mutableListOf(), val products: MutableList<Product> = mutableListOf(),
    val optionGroups: MutableList<ProductOptionGroup> = mutableListOf(), val deliveryAreas: MutableList<DeliveryArea> = mutableListOf(),
    val orders: MutableList<StubOrder> = mutableListOf(), val tables: MutableList<SalonTable> = mutableListOf(),
    val tableSessions: MutableList<StubTableSession> = mutableListOf(), val news: MutableList<NewsItem> = mutableListOf(),
    var newsSeenAt: String? = null, val agents: MutableList<StoreAgent> = mutableListOf(),
    val devices: MutableList<PrintAgentDeviceResponse> = mutableListOf(), val pushTokens: MutableList<PushTokenRequest> = mutableListOf(),
    val printJobs: MutableList<StubPrintJob> = mutableListOf(), val uploads: MutableMap<String, ByteArray> = mutableMapOf(),
)

class StubState(val stores: MutableList<StubStore> = mutableListOf(), val cep: Map<String, ViaCepResponse> = emptyMap()) {
    /** Session token -> store id, filled by login. */
    val sessions: MutableMap<String, String> = mutableMapOf()
}

class HttpError(val code: Int, message: String) : Exception(message)

private val gson = Gson()
private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
private fun newId(prefix: String) = "$prefix-" + UUID.randomUUID().toString().take(8)
private fun newToken(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "")
private fun notFound(): Nothing = throw HttpError(404, "Registro nao encontrado.")
private fun <T> MutableList<T>.at(id: String?, key: (T) -> String): Int = indexOfFirst { key(it) == id }.takeIf { it >= 0 } ?: notFound()
private fun digits(s: String?) = s.orEmpty().filter(Char::isDigit)

/** Copies [patch]'s fields over [old] (a JSON null clears a field). */
private fun <T : Any> merge(old: T, patch: JsonObject): T {
    val tree = gson.toJsonTree(old).asJsonObject
    patch.entrySet().forEach { (key, value) -> tree.add(key, value) }
    return gson.fromJson(tree, old.javaClass)
}

class StubBackend private constructor(val state: StubState, port: Int, private val seed: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
    private class Sub(val storeId: String, val agent: Boolean, val queue: LinkedBlockingQueue<String> = LinkedBlockingQueue())
    private val subs = CopyOnWriteArrayList<Sub>()
    /** Open order-event streams: a test waits for the app to connect. */
    fun streamCount(): Int = subs.count { !it.agent }
    private class Route(val method: String, val regex: Regex, val names: List<String>, val auth: Char, val handler: Call.() -> Any?)
    private val routes = mutableListOf<Route>()

    val port: Int get() = server.address.port
    val rootUrl: String get() = "http://127.0.0.1:$port"
    /** The panel API base, as BuildConfig.API_URL takes it. */
    val baseUrl: String get() = "$rootUrl/api/"
    /** The CEP base: the app asks `${cepUrl}ws/<8 digits>/json/`. */
    val cepUrl: String get() = "$rootUrl/"
    /** The first (seeded) store. */
    val store: StubStore get() = state.stores.first()

    inner class Call(val ex: HttpExchange, val p: Map<String, String>, val q: Map<String, String>, val body: ByteArray) {
        lateinit var store: StubStore
        lateinit var agent: StoreAgent
        val json: JsonObject by lazy { if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body)).asJsonObject }
        fun <T> read(type: Class<T>): T = gson.fromJson(String(body), type)
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)?.trim()?.takeIf { it.isNotEmpty() }
        fun str(name: String): String? = json.get(name)?.takeIf { !it.isJsonNull }?.asString
        fun bearer(): String? = header("Authorization")?.removePrefix("Bearer ")?.trim()
        /** No ?status= asks for every status. */
        fun wants(status: String?) = q["status"] == null || status == q["status"]
    }

    /** Maps "store/x/{id}" to a route; auth: 'S' store session, 'A' agent token, 'P' public. Paths live under /api/ except ws/. */
    private fun on(method: String, path: String, auth: Char = 'S', handler: Call.() -> Any?) {
        val full = if (path.startsWith("ws/")) path else "api/$path"
        val names = Regex("\\{(\\w+)}").findAll(full).map { it.groupValues[1] }.toList()
        routes += Route(method, Regex(full.replace(Regex("\\{\\w+}"), "([^/]+)")), names, auth, handler)
    }

    /** Points the app at this stub: BuildConfig.API_URL and the CEP base read these properties. */
    fun useAsBackend(): StubBackend = apply {
        System.setProperty("rentatec.api.url", baseUrl)
        System.setProperty("rentatec.cep.url", cepUrl)
    }

    /** Puts the stores (and their tokens, jobs and uploads) back as the seed file has them; sessions stay. */
    fun reset() = synchronized(state) {
        state.stores.clear()
        state.stores += load(seed).stores
    }

    fun order(id: String): StubOrder = store.orders.first { it.id == id }

    /** A customer's new order reaches the store; with autoAcceptOrders it is accepted (queued for printing) at once. */
    fun addOrder(order: StubOrder): StubOrder = synchronized(state) {
        if (order.createdAt == null) order.createdAt = now()
        store.orders += order
        changed(store, order, agentEvent = null, orderEvent = "order.created")
        if (store.me.autoAcceptOrders) accept(store, order)
        order
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trim('/')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes()
            val route = routes.firstOrNull { it.method == ex.requestMethod && it.regex.matches(path) } ?: notFound()
            val values = route.regex.matchEntire(path)!!.groupValues.drop(1)
            val call = Call(ex, route.names.zip(values).toMap(), query, body)
            val result = synchronized(state) { authenticate(call, route.auth); route.handler(call) }
            when (result) {
                is Sub -> stream(ex, result)
                Unit, null -> ex.sendResponseHeaders(204, -1)
                else -> send(ex, 200, gson.toJson(result).toByteArray())
            }
        } catch (e: HttpError) {
            send(ex, e.code, gson.toJson(mapOf("message" to e.message)).toByteArray())
        } catch (e: Exception) {
            runCatching { send(ex, 500, gson.toJson(mapOf("message" to "Erro interno: $e")).toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun authenticate(call: Call, auth: Char) {
        when (auth) {
            'S' -> {
                val token = call.bearer()
                val storeId = state.sessions[token] ?: throw HttpError(401, "Sessao expirada. Entre novamente.")
                call.store = state.stores.first { it.id == storeId }
            }
            'A' -> {
                val token = call.header("X-Agent-Token") ?: call.bearer()
                val owner = state.stores.firstOrNull { s -> s.agents.any { it.token == token && it.isActive } }
                    ?: throw HttpError(401, "Token invalido ou agente inativo")
                call.store = owner
                call.agent = owner.agents.first { it.token == token }
            }
        }
    }

    /** Server-sent events: ": connected" on open, each event as "event: name\ndata: json\n\n", ": ping" every 15 s. */
    private fun stream(ex: HttpExchange, sub: Sub) {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        subs += sub
        try {
            val out = ex.responseBody
            out.write(": connected\n\n".toByteArray()); out.flush()
            while (true) {
                val message = sub.queue.poll(15, TimeUnit.SECONDS) ?: ": ping\n\n"
                out.write(message.toByteArray()); out.flush()
            }
        } catch (_: IOException) {
        } finally {
            subs -= sub
        }
    }

    private fun emit(s: StubStore, agentEvent: String?, orderEvent: String?, data: Map<String, Any?>) {
        val json = gson.toJson(data)
        subs.filter { it.storeId == s.id }.forEach { sub ->
            (if (sub.agent) agentEvent else orderEvent)?.let { sub.queue.put("event: $it\ndata: $json\n\n") }
        }
    }

    private fun changed(s: StubStore, o: StubOrder, agentEvent: String? = "order.updated", orderEvent: String? = "order.updated") =
        emit(s, agentEvent, orderEvent, mapOf("id" to o.id, "orderId" to o.id, "status" to o.status, "customerOrderStatus" to o.customerOrderStatus))

    private fun jobChanged(s: StubStore, j: StubPrintJob, event: String = "print-job.updated") =
        emit(s, event, null, mapOf("id" to (j.orderId ?: j.id), "orderId" to j.orderId, "printJobId" to j.id, "status" to j.status))

    private fun queueKitchen(s: StubStore, o: StubOrder): StubPrintJob {
        o.status = "PRINTING"
        val job = StubPrintJob(newId("job"), "KITCHEN_ORDER", o.id, createdAt = now())
        s.printJobs += job
        changed(s, o, agentEvent = "order.ready")
        return job
    }

    private fun accept(s: StubStore, o: StubOrder): StubOrder {
        o.customerOrderStatus = "RECEIVED"
        o.customerOrderStatusUpdatedAt = now()
        queueKitchen(s, o)
        return o
    }

    private fun claim(s: StubStore, job: StubPrintJob?, deviceId: String?): Any {
        if (job == null || job.status == "CLAIMED" || job.status == "PRINTED") throw HttpError(409, "Impressao ja assumida por outro agente.")
        job.status = "CLAIMED"; job.deviceId = deviceId; job.updatedAt = now()
        jobChanged(s, job)
        return mapOf("ok" to true, "id" to job.id)
    }

    private fun finish(s: StubStore, job: StubPrintJob, status: String, reason: String? = null): Any {
        job.status = status; job.reason = reason; job.updatedAt = now()
        jobChanged(s, job)
        return mapOf("ok" to true, "id" to job.id, "status" to status)
    }

    private fun kitchenJob(s: StubStore, orderId: String) = s.printJobs.lastOrNull { it.orderId == orderId }

    private fun agentOrder(s: StubStore, o: StubOrder): JsonObject = gson.toJsonTree(o).asJsonObject.apply {
        val job = kitchenJob(s, o.id)
        addProperty("printRequestId", job?.id)
        addProperty("printCopies", job?.printCopies ?: 1)
        addProperty("storeName", s.me.name)
        addProperty("totalCents", (o.total * 100).roundToInt())
        addProperty("orderId", o.id)
        addProperty("subtotalCents", o.items.sumOf { it.quantity * ((it.unitPrice * 100).roundToInt() + it.options.sumOf { op -> op.priceDeltaCents }) })
    }

    private fun jobJson(j: StubPrintJob): JsonObject = gson.toJsonTree(j).asJsonObject.apply {
        remove("data")
        j.data.entrySet().forEach { (key, value) -> add(key, value) }
    }

    private fun zone(s: StubStore) = runCatching { ZoneId.of(s.hours.timezone) }.getOrDefault(ZoneId.of("America/Sao_Paulo"))
    private fun closedToday(s: StubStore) = s.hours.temporaryClosedOnDate == LocalDate.now(zone(s)).toString()

    /** Open when today's day is enabled, the time is within open..close and outside the break, and not closed for today. */
    private fun openNow(s: StubStore): Boolean {
        if (closedToday(s)) return false
        val hours = gson.toJsonTree(s.hours).asJsonObject
        val now = ZonedDateTime.now(zone(s))
        val day = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")[now.dayOfWeek.value - 1]
        fun field(name: String) = hours.get(day + name)?.takeIf { !it.isJsonNull }?.asString
        if (field("Enabled") != "true") return false
        val time = "%02d:%02d".format(now.hour, now.minute)
        val open = field("Open") ?: return false
        val close = field("Close") ?: return false
        val breakStart = field("BreakStart")
        val breakEnd = field("BreakEnd")
        if (breakStart != null && breakEnd != null && time >= breakStart && time < breakEnd) return false
        return if (close > open) time in open..close else time >= open || time <= close
    }

    private fun meOf(s: StubStore) = s.me.copy(id = s.id, isOpenNow = openNow(s), isTemporarilyClosedToday = closedToday(s))
    private fun hoursOf(s: StubStore) = s.hours.copy(isOpenNow = openNow(s), isTemporarilyClosedToday = closedToday(s))

    private fun Call.upload(): String {
        val boundary = header("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.indexOf("name=\"file\"").takeIf { it >= 0 && boundary.isNotEmpty() } ?: throw HttpError(400, "Arquivo nao enviado.")
        val start = text.indexOf("\r\n\r\n", part) + 4
        val end = text.indexOf("\r\n--$boundary", start)
        val key = newId("img")
        store.uploads[key] = body.copyOfRange(start, end)
        return key
    }
    private fun uploadUrl(key: String) = "$rootUrl/uploads/$key"

    private fun Call.product() = store.products.at(p["id"]) { it.id }
    private fun Call.group() = store.optionGroups.at(p["groupId"]) { it.id }
    private fun Call.order() = store.orders[store.orders.at(p["id"]) { it.id }]
    private fun Call.printJob() = store.printJobs[store.printJobs.at(p["id"]) { it.id }]
    private fun Call.agentAt() = store.agents.at(p["id"]) { it.id }
    private fun masked(a: StoreAgent) = a.copy(token = null, tokenMasked = a.token?.let { it.take(4) + "****" + it.takeLast(4) })
    private fun withCategoryName(s: StubStore, pr: Product) = pr.copy(categoryName = s.categories.firstOrNull { it.id == pr.categoryId }?.name)
    private fun fromPayload(id: String, b: ProductPayload, old: Product?) = Product(
        id = id, name = b.name, composition = b.composition, price = b.price, active = b.active, isPromo = b.isPromo,
        isOnSale = b.isOnSale, isFeatured = b.isFeatured, isNew = b.isNew, promoPriceCents = b.promoPriceCents,
        pricingRule = b.pricingRule, imageUrl = old?.imageUrl, categoryId = b.categoryId,
    )
    /** A scannable-looking PNG of [code] (its bits as black squares), base64 encoded: a stand-in for a real QR image. */
    private fun codeImage(code: String): String {
        // The bits are laid out as plain squares, row by row, with no finder patterns or error
        // correction. A QR reader cannot decode this image, unlike the real QR code that a
        // scanning app expects.
        val bits = code.toByteArray().flatMap { b -> (0 until 8).map { (b.toInt() shr it) and 1 == 1 } }
        val side = ceil(sqrt(bits.size.toDouble())).toInt()
        val img = BufferedImage(side * 4, side * 4, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until side * 4) for (x in 0 until side * 4) img.setRGB(x, y, if (bits.getOrElse((y / 4) * side + x / 4) { false }) 0 else 0xFFFFFF)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun charge(s: StubStore): BillingCurrent {
        val txid = newToken("")
        val amount = s.billing.monthlyFeeCents ?: s.billing.amountCents
        // A real Pix copia-e-cola code is an EMV-format payload that ends in a CRC checksum. This
        // one is a plain invented string that no Pix app accepts.
        val code = "PIX-RENTATEC-${s.id}-$amount-$txid"
        val expires = Instant.now().plus(1, ChronoUnit.HOURS).toString()
        val qr = codeImage(code)
        s.billing = s.billing.copy(
            status = "PENDING", amountCents = amount, copiaECola = code, qrImageBase64 = qr, txid = txid, expiresAt = expires,
            invoice = BillingInvoiceCurrent(status = "PENDING", amountCents = amount, dueDate = s.billing.dueDate, copiaECola = code, qrImageBase64 = qr, txid = txid, expiresAt = expires),
        )
        return s.billing
    }

    init {
        server.executor = pool
        server.createContext("/") { handle(it) }

        // Public: login, store registration, CEP lookup.
        on("POST", "auth/store/login", 'P') {
            val login = str("email").orEmpty()
            val s = state.stores.firstOrNull {
                (it.email.equals(login.trim(), ignoreCase = true) || (digits(login).isNotEmpty() && digits(it.phone) == digits(login))) &&
                    it.password == str("password")
            } ?: throw HttpError(401, "E-mail/telefone ou senha invalidos.")
            val token = newToken("sess-")
            state.sessions[token] = s.id
            LoginResponse(token, StoreIdentity(s.id, s.me.name.orEmpty(), s.me.slug.orEmpty()))
        }
        on("POST", "public/stores/register", 'P') {
            val b = read(PublicStoreRegisterRequest::class.java)
            if (state.stores.any { it.email.equals(b.email, ignoreCase = true) }) throw HttpError(409, "Este e-mail ja esta cadastrado.")
            val base = b.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "loja" }
            val slug = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { c -> state.stores.none { it.me.slug == c } }
            val id = newId("store")
            state.stores += StubStore(
                id = id, email = b.email, password = b.password, registration = b,
                me = StoreMe(id = id, name = b.name, slug = slug, email = b.email), printAgentConfig = PrintAgentConfig(storeId = id),
            )
            PublicStoreRegisterResponse(id, slug, StoreIdentity(id, b.name, slug))
        }
        // Any CEP not in the seed, including one that does not have 8 digits, gets erro=true with
        // status 200. The real ViaCEP service answers 400 for a malformed CEP.
        on("GET", "ws/{cep}/json", 'P') { state.cep[digits(p["cep"])] ?: ViaCepResponse(erro = true) }

        // Session, push tokens, store profile and settings.
        on("POST", "auth/store/logout") {
            val pushToken = str("pushToken")
            val deviceId = str("deviceId")
            val roles = json.getAsJsonArray("roles")?.map { it.asString } ?: listOf("PANEL", "ANDROID_AGENT")
            store.pushTokens.removeAll { it.role in roles && ((pushToken != null && it.token == pushToken) || (deviceId != null && it.deviceId == deviceId)) }
            state.sessions.remove(bearer())
            Unit
        }
        on("POST", "store/push-token") {
            val b = read(PushTokenRequest::class.java)
            store.pushTokens.removeAll { it.role == b.role && (it.token == b.token || (b.deviceId != null && it.deviceId == b.deviceId)) }
            store.pushTokens += b
            mapOf("ok" to true, "role" to b.role)
        }
        on("GET", "store/me") { meOf(store) }
        on("PATCH", "store/me") { store.me = merge(store.me, json); meOf(store) }
        on("PATCH", "store/settings") { store.me = merge(store.me, json); meOf(store) }
        on("POST", "store/me/logo") { store.me = store.me.copy(logoUrl = uploadUrl(upload())); meOf(store) }
        on("POST", "store/me/banner") { store.me = store.me.copy(bannerUrl = uploadUrl(upload())); meOf(store) }
        on("GET", "store/settings/payment") { store.payment }
        on("PUT", "store/settings/payment") { store.payment = merge(store.payment, json); store.payment }
        on("GET", "store/settings/hours") { hoursOf(store) }
        on("PUT", "store/settings/hours") {
            store.hours = merge(store.hours, json)
            hoursOf(store)
        }
        on("POST", "store/settings/hours/close-today") {
            store.hours = store.hours.copy(temporaryClosedOnDate = LocalDate.now(zone(store)).toString(), isTemporarilyClosedToday = true)
            mapOf("ok" to true, "isTemporarilyClosedToday" to true, "isOpenNow" to openNow(store))
        }
        on("DELETE", "store/settings/hours/close-today") {
            store.hours = store.hours.copy(temporaryClosedOnDate = null, isTemporarilyClosedToday = false)
            mapOf("ok" to true, "isTemporarilyClosedToday" to false, "isOpenNow" to openNow(store))
        }

        // News.
        on("GET", "store/news") {
            val limit = q["limit"]?.toIntOrNull() ?: 30
            NewsResponse(store.news.sortedWith(compareByDescending<NewsItem> { it.pinned }.thenByDescending { it.publishedAt.orEmpty() }).take(limit))
        }
        on("GET", "store/news/meta") {
            val latest = store.news.mapNotNull { it.publishedAt }.maxOrNull()
            NewsMeta(latest, latest != null && (store.newsSeenAt == null || latest > store.newsSeenAt!!))
        }
        on("POST", "store/news/seen") { store.newsSeenAt = now(); mapOf("ok" to true, "seenAt" to store.newsSeenAt) }

        // Categories.
        on("GET", "store/categories") { store.categories.sortedBy { it.sortOrder } }
        on("POST", "store/categories") {
            val b = read(CategoryPayload::class.java)
            Category(newId("cat"), b.name, b.active, (store.categories.maxOfOrNull { it.sortOrder } ?: -1) + 1).also { store.categories += it }
        }
        on("PATCH", "store/categories/{id}") {
            val b = read(CategoryPayload::class.java)
            val i = store.categories.at(p["id"]) { it.id }
            store.categories[i] = store.categories[i].copy(name = b.name, active = b.active)
            store.categories[i]
        }
        on("DELETE", "store/categories/{id}") {
            val i = store.categories.at(p["id"]) { it.id }
            if (store.products.any { it.categoryId == p["id"] }) {
                throw HttpError(409, "Nao e possivel apagar esta categoria porque existem produtos vinculados.")
            }
            store.categories.removeAt(i); Unit
        }
        on("POST", "store/categories/{id}/move") {
            val sorted = store.categories.sortedBy { it.sortOrder }.toMutableList()
            val i = sorted.at(p["id"]) { it.id }
            val j = if (str("direction") == "up") i - 1 else i + 1
            if (j in sorted.indices) sorted.add(j, sorted.removeAt(i))
            store.categories.clear()
            sorted.forEachIndexed { index, c -> store.categories += c.copy(sortOrder = index) }
            store.categories.toList()
        }

        // Products, option groups and their items.
        on("GET", "store/products") { store.products.map { withCategoryName(store, it) } }
        on("POST", "store/products") {
            val pr = fromPayload(newId("prod"), read(ProductPayload::class.java), null)
            store.products += pr
            withCategoryName(store, pr)
        }
        on("PATCH", "store/products/{id}") {
            val i = product()
            store.products[i] = fromPayload(store.products[i].id, read(ProductPayload::class.java), store.products[i])
            withCategoryName(store, store.products[i])
        }
        on("DELETE", "store/products/{id}") {
            store.products.removeAt(product())
            store.optionGroups.removeAll { it.productId == p["id"] }; Unit
        }
        on("POST", "store/products/{id}/image") {
            val i = product()
            val key = upload()
            store.products[i] = store.products[i].copy(imageUrl = uploadUrl(key))
            ImageUploadResponse(key, uploadUrl(key))
        }
        on("POST", "store/products/{id}/clone-option-groups") {
            val target = store.products[product()].id
            val source = str("sourceProductId")
            if (store.products.none { it.id == source }) notFound()
            if (str("mode") != "append") store.optionGroups.removeAll { it.productId == target }
            val copies = store.optionGroups.filter { it.productId == source }.map { g ->
                val gid = newId("grp")
                g.copy(id = gid, productId = target, items = g.items.map { it.copy(id = newId("itm"), groupId = gid) })
            }
            store.optionGroups += copies
            mapOf("ok" to true, "cloned" to copies.size)
        }
        on("GET", "store/products/{id}/option-groups") {
            val id = store.products[product()].id
            store.optionGroups.filter { it.productId == id }.sortedBy { it.sortOrder }.map { g -> g.copy(items = g.items.sortedBy { it.sortOrder }) }
        }
        on("POST", "store/products/{id}/option-groups") {
            val b = read(ProductOptionGroupPayload::class.java)
            ProductOptionGroup(newId("grp"), store.products[product()].id, b.name, b.type, b.required, b.minSelect, b.maxSelect, b.sortOrder, emptyList())
                .also { store.optionGroups += it }
        }
        on("PUT", "store/option-groups/{groupId}") {
            val b = read(ProductOptionGroupPayload::class.java)
            val i = group()
            store.optionGroups[i] = store.optionGroups[i].copy(name = b.name, type = b.type, required = b.required, minSelect = b.minSelect, maxSelect = b.maxSelect, sortOrder = b.sortOrder)
            store.optionGroups[i]
        }
        on("DELETE", "store/option-groups/{groupId}") { store.optionGroups.removeAt(group()); Unit }
        on("POST", "store/option-groups/{groupId}/items") {
            val b = read(ProductOptionItemPayload::class.java)
            val i = group()
            val item = ProductOptionItem(newId("itm"), store.optionGroups[i].id, b.name, b.priceDeltaCents, b.isActive, b.sortOrder)
            store.optionGroups[i] = store.optionGroups[i].copy(items = store.optionGroups[i].items + item)
            item
        }
        on("PUT", "store/option-groups/{groupId}/items/{itemId}") {
            val b = read(ProductOptionItemPayload::class.java)
            val i = group()
            val items = store.optionGroups[i].items.toMutableList()
            val k = items.at(p["itemId"]) { it.id }
            items[k] = items[k].copy(name = b.name, priceDeltaCents = b.priceDeltaCents, isActive = b.isActive, sortOrder = b.sortOrder)
            store.optionGroups[i] = store.optionGroups[i].copy(items = items)
            items[k]
        }
        on("DELETE", "store/option-groups/{groupId}/items/{itemId}") {
            val i = group()
            val items = store.optionGroups[i].items.toMutableList()
            items.removeAt(items.at(p["itemId"]) { it.id })
            store.optionGroups[i] = store.optionGroups[i].copy(items = items); Unit
        }

        // Delivery areas.
        on("GET", "store/delivery-areas") { store.deliveryAreas.sortedBy { it.sortOrder } }
        on("POST", "store/delivery-areas") {
            val b = read(DeliveryAreaPayload::class.java)
            DeliveryArea(newId("area"), b.name, b.feeCents, b.isActive, b.sortOrder).also { store.deliveryAreas += it }
        }
        on("PATCH", "store/delivery-areas/{id}") {
            val b = read(DeliveryAreaPayload::class.java)
            val i = store.deliveryAreas.at(p["id"]) { it.id }
            store.deliveryAreas[i] = DeliveryArea(store.deliveryAreas[i].id, b.name, b.feeCents, b.isActive, b.sortOrder)
            store.deliveryAreas[i]
        }
        on("DELETE", "store/delivery-areas/{id}") { store.deliveryAreas.removeAt(store.deliveryAreas.at(p["id"]) { it.id }); Unit }

        // Salon tables: closing a session queues the cashier's table summary.
        on("GET", "store/salon/tables") { store.tables.sortedBy { it.number } }
        on("POST", "store/table-sessions/{id}/close") {
            val session = store.tableSessions[store.tableSessions.at(p["id"]) { it.id }]
            session.status = "CLOSED"
            val t = store.tables.indexOfFirst { it.id == session.tableId }
            val table = store.tables.getOrNull(t)
            if (table != null) store.tables[t] = table.copy(status = "FREE", currentSessionId = null)
            val data = gson.toJsonTree(mapOf(
                "tableSessionId" to session.id, "tableNumber" to table?.number, "tableName" to table?.name, "items" to session.items,
                "totalCents" to session.totalCents, "storeName" to store.me.name, "closedAt" to now(),
            )).asJsonObject
            val job = StubPrintJob(newId("pjob"), "CASHIER_TABLE_SUMMARY", createdAt = now(), data = data)
            store.printJobs += job
            jobChanged(store, job, "print-job.ready")
            mapOf("ok" to true, "printJobId" to job.id)
        }

        // Orders (the stream route comes before store/orders/{id}).
        on("GET", "store/orders/stream") { Sub(store.id, agent = false) }
        on("GET", "store/orders") { store.orders.filter { wants(it.status) }.sortedByDescending { it.createdAt.orEmpty() } }
        on("GET", "store/orders/{id}") { order() }
        on("PATCH", "store/orders/{id}/accept") { accept(store, order()) }
        on("PATCH", "store/orders/{id}/reject") {
            val o = order()
            o.status = "CANCELLED"; o.rejectedAt = now()
            changed(store, o); o
        }
        on("PATCH", "store/orders/{id}/printing") {
            val o = order()
            if (kitchenJob(store, o.id)?.status.let { it == "QUEUED" || it == "CLAIMED" }) { o.status = "PRINTING"; changed(store, o) } else queueKitchen(store, o)
            o
        }
        on("POST", "store/orders/{id}/reprint") { val job = queueKitchen(store, order()); mapOf("ok" to true, "printJobId" to job.id) }
        on("PATCH", "store/orders/{id}/customer-status") {
            val o = order()
            o.customerOrderStatus = str("status") ?: throw HttpError(400, "Status obrigatorio.")
            o.customerOrderStatusUpdatedAt = now()
            changed(store, o)
            mapOf("ok" to true, "id" to o.id, "customerOrderStatus" to o.customerOrderStatus)
        }
        on("GET", "store/dashboard/summary") {
            val today = LocalDate.now(zone(store))
            val todays = store.orders.filter {
                it.status != "CANCELLED" && runCatching { Instant.parse(it.createdAt).atZone(zone(store)).toLocalDate() == today }.getOrDefault(false)
            }
            DashboardSummary(store.orders.count { it.status == "NEW" }, todays.size, todays.sumOf { (it.total * 100).roundToInt() })
        }

        // WhatsApp bot: there is no WhatsApp here; a QR request gives a pairing code to scan and the status waits for it.
        on("GET", "store/bot") { store.bot }
        on("PUT", "store/bot") { store.bot = merge(store.bot, json); store.bot }
        on("POST", "store/bot/whatsapp/qr") {
            val code = "rentatec-bot:${store.id}:${UUID.randomUUID()}"
            store.bot = store.bot.copy(status = "WAITING_QR", qrBase64 = codeImage(code)); store.bot
        }
        on("POST", "store/bot/whatsapp/refresh-status") { store.bot }
        on("POST", "store/bot/whatsapp/disconnect") { store.bot = store.bot.copy(status = "DISCONNECTED", connectedPhone = null, qrBase64 = null); store.bot }

        // Billing: charges stay unpaid; only a test sets them paid.
        on("GET", "store/billing/current") { store.billing }
        on("POST", "store/billing/current/create-charge") { charge(store) }
        on("POST", "store/billing/regenerate") { charge(store) }

        // Agents, print-agent devices and config.
        on("GET", "store/agents") { store.agents.map(::masked) }
        on("POST", "store/agents") {
            val name = str("name") ?: throw HttpError(400, "Nome obrigatorio.")
            val token = newToken("agt-")
            StoreAgent(newId("agent"), name, true, null, token, now(), now()).also { store.agents += it }.let { masked(it).copy(token = token) }
        }
        on("PATCH", "store/agents/{id}") {
            val i = agentAt()
            val a = store.agents[i]
            store.agents[i] = a.copy(name = str("name") ?: a.name, isActive = json.get("isActive")?.takeIf { !it.isJsonNull }?.asBoolean ?: a.isActive, updatedAt = now())
            masked(store.agents[i])
        }
        on("DELETE", "store/agents/{id}") { val a = store.agents.removeAt(agentAt()); mapOf("ok" to true, "id" to a.id) }
        on("POST", "store/agents/{id}/rotate-token") {
            val i = agentAt()
            val token = newToken("agt-")
            store.agents[i] = store.agents[i].copy(token = token, updatedAt = now())
            RotateAgentTokenResponse(token, masked(store.agents[i]))
        }
        on("POST", "store/print-agent-devices") {
            val deviceId = str("deviceId") ?: throw HttpError(400, "deviceId obrigatorio.")
            store.devices.removeAll { it.deviceId == deviceId }
            PrintAgentDeviceResponse(newId("dev"), store.id, deviceId, str("platform") ?: "android", str("appVersion"), str("label"), now(), now())
                .also { store.devices += it }
        }
        on("GET", "store/print-agent-config") { store.printAgentConfig.copy(storeId = store.id) }
        on("PUT", "store/print-agent-config") {
            store.printAgentConfig = PrintAgentConfig(store.id, str("mode") ?: throw HttpError(400, "mode obrigatorio."), str("deviceId"), now())
            store.printAgentConfig
        }

        // Print agent API (agent token).
        on("GET", "agent/me", 'A') { mapOf("id" to agent.id, "name" to agent.name, "isActive" to agent.isActive, "storeId" to store.id, "storeName" to store.me.name) }
        on("GET", "agent/stream", 'A') { Sub(store.id, agent = true) }
        on("GET", "agent/orders", 'A') { store.orders.filter { wants(it.status) }.map { agentOrder(store, it) } }
        on("GET", "agent/orders/{id}", 'A') { agentOrder(store, order()) }
        on("POST", "agent/orders/{id}/claim", 'A') { claim(store, kitchenJob(store, order().id), header("X-Device-Id")) }
        on("POST", "agent/orders/{id}/printed", 'A') {
            val o = order()
            val job = kitchenJob(store, o.id) ?: throw HttpError(409, "Pedido sem impressao pendente.")
            o.status = "PRINTED"
            changed(store, o, agentEvent = "order.printed")
            finish(store, job, "PRINTED")
        }
        on("POST", "agent/orders/{id}/failed", 'A') {
            val job = kitchenJob(store, order().id) ?: throw HttpError(409, "Pedido sem impressao pendente.")
            finish(store, job, "FAILED", str("reason"))
        }
        on("GET", "agent/print-jobs", 'A') {
            store.printJobs.filter { wants(it.status) && (q["type"] == null || it.type == q["type"]) }.map(::jobJson)
        }
        on("GET", "agent/print-jobs/{id}", 'A') { jobJson(printJob()) }
        on("POST", "agent/print-jobs/{id}/claim", 'A') { claim(store, printJob(), header("X-Device-Id")) }
        on("POST", "agent/print-jobs/{id}/printed", 'A') { finish(store, printJob(), "PRINTED") }
        on("POST", "agent/print-jobs/{id}/failed", 'A') { finish(store, printJob(), "FAILED", str("reason")) }

        server.start()
    }

    companion object {
        /** Starts on 127.0.0.1:[port] (0 = any free port) with state read from [seed]. */
        fun start(port: Int = 0, seed: File = File("stubs/seed.json")): StubBackend = StubBackend(load(seed), port, seed)

        /**
         * One stub for the whole test JVM, already set as the app's backend (BuildConfig reads the address once per JVM).
         * Never stopped; tests put back what they change, or call reset().
         */
        fun shared(): StubBackend = shared

        private val shared by lazy { start().useAsBackend() }

        private fun load(seed: File): StubState = gson.fromJson(seed.readText(), StubState::class.java).apply {
            // Seeded orders without a time arrive a few minutes apart, ending now.
            stores.forEach { s ->
                s.orders.forEachIndexed { i, o -> if (o.createdAt == null) o.createdAt = Instant.now().minus((i * 7).toLong(), ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MILLIS).toString() }
            }
        }
    }
}

/** Runs the stand-in alone: args `[port (default 8080)] [seed file (default stubs/seed.json)]`. */
fun main(args: Array<String>) {
    val stub = StubBackend.start(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/seed.json"))
    println("Store backend stand-in: API ${stub.baseUrl}  CEP ${stub.cepUrl}ws/<cep>/json/  login ${stub.store.email} / ${stub.store.password}")
}
