/*
 * Turns a print job's JSON payload, or a fixed test page, into ESC/POS bytes for 58mm or 80mm
 * paper. formatTicket unwraps the payload and uses table markers and the agent type to pick one of
 * three layouts: a cashier table-closing summary, a kitchen table ticket or a public
 * delivery/pickup receipt. Each layout writes lines into a ReceiptBuilder whose width is the
 * paper's column count. Most field lookups try several alternative key names in order and keep the
 * first value that is not blank or the text "null". buildEscPos then sanitizes the text, encodes
 * it as ISO-8859-1 and appends optional line feeds and a cut command.
 */
package com.rentatec.loja.printagent.print

import com.rentatec.loja.printagent.model.AgentType
import com.rentatec.loja.printagent.model.PrintableJob
import com.rentatec.loja.printagent.model.PrinterPaperSize
import com.rentatec.loja.printagent.model.toPtBr
import java.text.Normalizer
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Formatador de comandas para 58mm e 80mm.
 *
 * Gera bytes ESC/POS simples (texto + corte + margem).
 */
class EscPosFormatter {

    /**
     * Only money uses this locale, to get its currency formatter.
     */
    private val ptBr = Locale("", "")

    private val escBoldOn = ""
    private val escBoldOff = ""
    private val escAlignLeft = ""
    private val escAlignCenter = ""
    private val escDoubleHeight = ""
    private val escSizeNormal = ""

    /**
     * Formats the ticket text from the job payload, then wraps it with the feed and cut settings.
     * The agent type only matters when the payload carries table markers.
     */
    fun buildJobBytes(job: PrintableJob, agentType: AgentType, paperSize: PrinterPaperSize, cutEnabled: Boolean, feedEnabled: Boolean, feedLines: Int): ByteArray {
        val receipt = formatTicket(job.payload, agentType, paperSize)
        return buildEscPos(receipt, cutEnabled, feedEnabled, feedLines)
    }

    /**
     * Builds a fixed test page from the settings and the current time, using the default locale,
     * without reading any job payload. It ends with the same buildEscPos step as real jobs, so
     * feed and cut can be checked.
     */
    fun buildTestBytes(agentType: AgentType, connectionType: String, paperSize: PrinterPaperSize, cutEnabled: Boolean, feedEnabled: Boolean, feedLines: Int): ByteArray {
        val builder = ReceiptBuilder(charsPerLine(paperSize))
        val date = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())
        builder.line("RENTATEC")
        builder.line("")
        builder.line("TESTE DE IMPRESSAO")
        builder.prefixed("Agente: ", agentType.toPtBr())
        builder.prefixed("Conexao: ", connectionType)
        builder.prefixed("Papel: ", paperSize.toPtBr())
        builder.prefixed("Data/Hora: ", date)
        builder.separator()
        builder.line("")
        builder.blank()
        return buildEscPos(builder.build(), cutEnabled, feedEnabled, feedLines)
    }

    private fun formatTicket(payload: JsonObject, agentType: AgentType, paperSize: PrinterPaperSize): String {
        // Table markers are checked both on the outer object and on the unwrapped order, so a
        // table number at either level selects a table layout. Without markers, the public receipt
        // is printed for every agent type.
        val isTable = hasTable(payload) || hasTable(unwrap(payload))
        val order = unwrap(payload)
        val receipt = ReceiptBuilder(charsPerLine(paperSize))
        if (isTable) {
            if (agentType == AgentType.CASHIER) {
                buildCashierTableSummary(order, receipt)
            } else {
                buildKitchenTableTicket(order, receipt)
            }
        } else {
            buildPublicReceipt(order, receipt)
        }
        return receipt.build()
    }

    /**
     * Lays out the public receipt in this order: header, order code and time, fulfillment type,
     * customer, optional address, notes, items with options, money totals, payment and change,
     * then footer.
     */
    private fun buildPublicReceipt(order: JsonObject, receipt: ReceiptBuilder) {
        receiptHeader(receipt, order)

        val orderCode = getString(order, "")
            ?: getString(order, "orderId")
            ?: ""
        // Only the first six characters of the order code are printed. A code shorter than six is
        // printed whole.
        val shortCode = if (orderCode.length >= 6) orderCode.substring(0, 6) else orderCode
        // A missing or unparseable createdAt prints the current time instead.
        val createdAt = parseDate(getString(order, "createdAt")) ?: Date()
        receipt.pair("PEDIDO: $shortCode", formatDate(createdAt))

        val fulfillmentRaw = getString(order, "fulfillmentType")
            ?: getString(order, "deliveryType")
            ?: getString(order, "type")
            ?: getString(order, "orderType")
            ?: getString(order, "fulfillment")
            ?: ""
        val fulfillmentNorm = fulfillmentRaw.trim().lowercase(Locale.ROOT)
        // An explicit delivery value is checked before pickup, so a value containing "delivery"
        // always yields Entrega. For example, "home_delivery" normalizes to itself and matches.
        val isDelivery = fulfillmentNorm == "delivery" || fulfillmentNorm.contains("delivery") || fulfillmentNorm == "entrega"
            val isPickup = fulfillmentNorm == "takeaway" || fulfillmentNorm == "pickup" || fulfillmentNorm.contains("retirada") || fulfillmentNorm == "retirada"
        val hasAddress = hasAddress(order)
        // An explicit fulfillment value wins. When none matches, any filled address field (see
        // hasAddress) means Entrega, and everything else defaults to Retirada.
        val typeLabel = when {
            isDelivery -> "Entrega"
            isPickup -> "Retirada"
            hasAddress -> "Entrega"
            else -> "Retirada"
        }
        receipt.prefixed("TIPO: ", typeLabel)
        receipt.separator()

        val name = getString(order, "customerName") ?: getString(order, "name")
        val phone = getString(order, "customerPhone") ?: getString(order, "phone") ?: getString(order, "whatsapp")
        if (!name.isNullOrBlank()) receipt.prefixed("Cliente: ", name)
        if (!phone.isNullOrBlank()) receipt.prefixed("Telefone: ", formatPhone(phone))

        // The address block is only printed for Entrega, including the case where the type was
        // inferred from address fields alone.
        if (typeLabel == "Entrega") {
            val addressLine = getString(order, "addressLine")
                ?: getString(order, "addressLine1")
                ?: getString(order, "addressStreet")
                ?: getString(order, "street")
                ?: getString(order, "address")
                ?: ""
            val addressNumber = getString(order, "addressNumber")
                ?: getString(order, "number")
                ?: ""
            val addressCity = getString(order, "addressCity")
                ?: getString(order, "city")
                ?: ""
            val addressNeighborhood = getString(order, "addressDistrict")
                ?: getString(order, "district")
                ?: getString(order, "addressNeighborhood")
                ?: getString(order, "neighborhood")
                ?: ""
            val reference = getString(order, "addressReference")
                ?: getString(order, "reference")
                ?: ""
            // Pieces are joined as "street, number - neighborhood - city", and empty pieces are
            // skipped. If only the city is present, the line starts with " - ".
            var full = addressLine
            if (addressNumber.isNotBlank()) full += ", $addressNumber"
            if (addressNeighborhood.isNotBlank()) full += " - $addressNeighborhood"
            if (addressCity.isNotBlank()) full += " - $addressCity"
            if (full.isNotBlank()) receipt.prefixed("Endereco: ", full)
            if (reference.isNotBlank()) receipt.prefixed("Ref: ", reference)
        }

        receipt.separator()

        val notes = getString(order, "notes") ?: getString(order, "observation") ?: getString(order, "")
        if (!notes.isNullOrBlank()) {
            receipt.prefixed("", notes)
            receipt.separator()
        }

        receipt.line("ITENS:")
        val items = enumerateItems(order)
        for (item in items) {
            // Quantity accepts a JSON number or numeric text such as "2", and defaults to 1. A
            // value like "2.5" fails both parses and also becomes 1.
            val qty = getInt(item, "quantity") ?: getInt(item, "qty") ?: 1
            val itemName = getString(item, "name")
                ?: getString(item, "productName")
                ?: getString(item, "title")
                ?: "(item)"
            receipt.prefixed(qty.toString(), itemName)
            for (opt in enumerateOptions(item)) {
                receipt.prefixed("  * ", opt)
            }
            val itemNotes = getString(item, "notes") ?: getString(item, "observation") ?: getString(item, "")
            if (!itemNotes.isNullOrBlank()) {
                receipt.prefixed("", itemNotes)
            }
            receipt.blank()
        }

        receipt.separator()
        // When there is no subtotalCents, the subtotal is recomputed from the items by
        // sumItemsSubtotal.
        val subtotal = getLong(order, "subtotalCents")
            ?: sumItemsSubtotal(order)
        val deliveryFee = getLong(order, "deliveryFeeCents") ?: getLong(order, "deliveryFee") ?: 0L
        val systemFee = getLong(order, "serviceFeeCents") ?: getLong(order, "systemFeeCents") ?: 0L
        // The "total" key is read as cents, just like totalCents. If neither parses as a whole
        // number, for example "35.00", the total becomes subtotal plus fees: 3000 + 500 + 0 gives
        // 3500.
        val total = getLong(order, "totalCents") ?: getLong(order, "total") ?: (subtotal + deliveryFee + systemFee)

        receipt.pair("SUBTOTAL:", money(subtotal))
        if (deliveryFee > 0) receipt.pair("Taxa entrega:", money(deliveryFee))
        if (systemFee > 0) receipt.pair("Taxa sistema:", money(systemFee))
        receipt.pair("TOTAL:", money(total))

        receipt.separator()
        // "CARD" and "CASH" are matched ignoring case and translated. Any other non-blank value is
        // printed as received.
        val paymentRaw = getString(order, "paymentMethod") ?: getString(order, "payment") ?: ""
        val paymentLabel = when {
            paymentRaw.equals("", ignoreCase = true) -> ""
            paymentRaw.equals("CARD", ignoreCase = true) -> "Cartao"
            paymentRaw.equals("CASH", ignoreCase = true) -> "Dinheiro"
            paymentRaw.isBlank() -> ""
            else -> paymentRaw
        }
        if (paymentLabel.isNotBlank()) receipt.prefixed("Pagamento: ", paymentLabel)

        // Change is only shown for cash payments with a positive changeForCents. For example, 5000
        // against a total of 3500 prints Troco for 1500. When changeFor is less than or equal to
        // the total, only the Troco para line appears.
        val changeFor = getLong(order, "changeForCents") ?: 0L
        if (paymentLabel == "Dinheiro" && changeFor > 0) {
            receipt.prefixed("Troco para: ", money(changeFor))
            val change = changeFor - total
            if (change > 0) receipt.prefixed("Troco: ", money(change))
        }

        rentaTecFooter(receipt)
        receipt.blank()
    }

    /**
     * The kitchen ticket prints no prices or totals. It reads quantity only from "quantity" and
     * item names only from "name" or "productName", a narrower set of keys than the public receipt
     * uses.
     */
    private fun buildKitchenTableTicket(order: JsonObject, receipt: ReceiptBuilder) {
        receiptHeader(receipt, order, "PEDIDO MESA")

        val orderCode = getString(order, "") ?: ""
        val shortCode = if (orderCode.length >= 6) orderCode.substring(0, 6) else orderCode
        val createdAt = parseDate(getString(order, "createdAt")) ?: Date()
        val table = getString(order, "tableNumber") ?: getString(order, "table") ?: ""
        // The table line is printed before the order line and is omitted when no table value is
        // found.
        if (table.isNotBlank()) receipt.line("MESA $table")
        receipt.pair("PEDIDO: $shortCode", formatDate(createdAt))

        receipt.separator()
        val notes = getString(order, "notes") ?: getString(order, "")
        if (!notes.isNullOrBlank()) {
            receipt.prefixed("", notes)
            receipt.separator()
        }

        receipt.line("ITENS:")
        val items = enumerateItems(order)
        for (item in items) {
            val qty = getInt(item, "quantity") ?: 1
            val itemName = getString(item, "name") ?: getString(item, "productName") ?: "(item)"
            receipt.prefixed(qty.toString(), itemName)
            for (opt in enumerateOptions(item)) {
                receipt.prefixed("  * ", opt)
            }
            val itemNotes = getString(item, "notes") ?: getString(item, "")
            if (!itemNotes.isNullOrBlank()) {
                receipt.prefixed("", itemNotes)
            }
            receipt.blank()
        }

        rentaTecFooter(receipt)
        receipt.blank()
    }

    private fun buildCashierTableSummary(payload: JsonObject, receipt: ReceiptBuilder) {
        // A second "payload" level is unwrapped here, because formatTicket has already removed
        // one. With {payload:{payload:{...}}}, the innermost object is used.
        val order = getObject(payload, "payload") ?: payload
        receiptHeader(receipt, order, "FECHAMENTO DE MESA")

        // The table number is looked up first directly on the order, then inside a tableSession
        // object, then inside a table object. A "table" key that holds an object yields null from
        // getString, so the lookup moves on to the nested forms.
        val tableNumber = getString(order, "tableNumber")
            ?: getString(order, "table")
            ?: getString(getObject(order, "tableSession"), "tableNumber")
            ?: getString(getObject(order, "tableSession"), "table")
            ?: getString(getObject(order, "table"), "number")
            ?: getString(getObject(order, "table"), "tableNumber")
            ?: ""
        if (tableNumber.isNotBlank()) receipt.line("MESA $tableNumber")

        // The closing time is preferred over the creation time, and the current time is the last
        // fallback.
        val createdAt = parseDate(getString(order, "closedAt")) ?: parseDate(getString(order, "createdAt")) ?: Date()
        receipt.line(formatDate(createdAt))
        receipt.separator()

        receipt.line("ITENS:")
        // Only "items" is read here, unlike enumerateItems, which also accepts "orderItems". Array
        // entries that are not objects are skipped.
        val items = getArray(order, "items")
        if (items == null || items.isEmpty()) {
            receipt.line("(sem itens)")
        } else {
            for (element in items) {
                val item = element as? JsonObject ?: continue
                val name = getString(item, "name") ?: getString(item, "productName") ?: "(item)"
                val qty = getInt(item, "quantity") ?: 1
                receipt.prefixed(qty.toString(), name)
                val totalCents = getLong(item, "totalCents")
                    ?: getLong(item, "totalPriceCents")
                    ?: getLong(item, "total")
                    ?: 0L
                // An item total of zero or missing prints no Total line.
                if (totalCents > 0) receipt.prefixed("  Total: ", money(totalCents))
                for (opt in enumerateOptions(item)) {
                    // Price deltas attached to options are removed, so only the item totals show
                    // money.
                    receipt.prefixed("  * ", stripOptionPrice(opt))
                }
            }
        }

        receipt.separator()
        // Each amount is printed only if some key for it parses, so none of these lines is
        // recomputed. The service fee is also hidden when it is zero or negative.
        val subtotal = getLong(order, "subtotalCents")
            ?: getLong(order, "subTotalCents")
            ?: getLong(order, "subtotal")
        val serviceFee = getLong(order, "serviceFeeCents")
            ?: getLong(order, "serviceCents")
            ?: getLong(order, "serviceFee")
        val total = getLong(order, "totalCents") ?: getLong(order, "total")

        if (subtotal != null) receipt.pair("Subtotal:", money(subtotal))
        if (serviceFee != null && serviceFee > 0) receipt.pair("Servico:", money(serviceFee))
        if (total != null) receipt.pair("TOTAL:", money(total))

        rentaTecFooter(receipt)
        receipt.blank()
            receipt.blank()
    }

    /**
     * The store name is written between the highlight commands and the reset commands. Any title
     * is centered after the reset, at normal width.
     */
    private fun receiptHeader(receipt: ReceiptBuilder, payload: JsonObject, title: String? = null) {
        receipt.command(escAlignCenter + escBoldOn + escDoubleHeight)
        val name = resolveStoreName(payload)
        // Each wrapped piece is written with rawLine, one printer line per piece.
        wrapTitleForHighlightedHeader(name, receipt.width).forEach { receipt.rawLine(it) }
        receipt.command(escSizeNormal + escBoldOff + escAlignLeft)
        receipt.blank()
        if (!title.isNullOrBlank()) receipt.center(title)
    }

    private fun rentaTecFooter(receipt: ReceiptBuilder) {
        receipt.blank()
        receipt.center("RentaTec - Cardapio Digital")
        receipt.center("")
    }

    /**
     * Store-name keys are searched on the object passed in, which is the unwrapped order, and
     * never on the outer payload. Direct keys come before nested objects, and "Estabelecimento" is
     * the final fallback.
     */
    private fun resolveStoreName(payload: JsonObject): String {
        val direct = listOf("storeName", "restaurantName", "establishmentName", "merchantName", "businessName", "lojaNome")
        direct.firstNotNullOfOrNull { key ->
            getString(payload, key)?.takeIf { it.isNotBlank() }
        }?.let { return it }

        val nested = listOf("store", "restaurant", "establishment", "merchant", "loja")
        for (key in nested) {
            val obj = getObject(payload, key) ?: continue
            val value = getString(obj, "name") ?: getString(obj, "nome") ?: getString(obj, "title")
            if (!value.isNullOrBlank()) return value
        }

        return "Estabelecimento"
    }

    private fun wrapTitleForHighlightedHeader(value: String, normalWidth: Int): List<String> {
        val safeValue = sanitizeForEscPos(value).trim().replace(Regex(""), " ")
        // If sanitizing leaves nothing, the header falls back to the same default name that
        // resolveStoreName uses.
        if (safeValue.isBlank()) return listOf("Estabelecimento")
        return wrapWordsForWidth(safeValue, highlightedHeaderWidth(normalWidth))
    }

    private fun highlightedHeaderWidth(normalWidth: Int): Int {
        // Com fonte destaque dupla, a impressora usa menos colunas por linha.
        // 58mm => 32 colunas; 80mm => 48 colunas.
        return if (normalWidth <= charsPerLine(PrinterPaperSize.MM_58)) 12 else 20
    }

    /**
     * Packs pieces greedily into lines no longer than width, joining them with single spaces. A
     * piece longer than width first flushes the pending line, then is cut into width-sized chunks.
     * For example, a 30-character piece at width 12 gives lines of 12, 12 and 6 characters.
     */
    private fun wrapWordsForWidth(text: String, width: Int): List<String> {
        val lines = mutableListOf<String>()
        var current = ""
        for (word in text.split(*charArrayOf()).filter { it.isNotBlank() }) {
            if (word.length > width) {
                if (!current.isBlank()) {
                    lines.add(current)
                    current = ""
                }
                lines.addAll(word.chunked(width))
                continue
            }
            val next = if (current.isBlank()) word else "$current $word"
            if (next.length <= width) {
                current = next
            } else {
                // The new piece does not fit, so the pending line is emitted and the piece starts
                // a new line.
                lines.add(current)
                current = word
            }
        }
        if (current.isNotBlank()) lines.add(current)
        return lines
    }

    private fun buildEscPos(content: String, cutEnabled: Boolean, feedEnabled: Boolean, feedLines: Int): ByteArray {
        val out = mutableListOf<Byte>()
        // The content is sanitized before encoding, so tabs and special spaces become plain spaces
        // and accents are decomposed.
        val safeContent = sanitizeForEscPos(content).trimEnd(*charArrayOf())
        // ISO-8859-1 takes one byte per character. Characters it cannot represent are written as
        // the charset's replacement byte by the standard String encoder.
        val contentBytes = safeContent.toByteArray(Charsets.ISO_8859_1)
        out.addAll(contentBytes.toList())
        if (feedEnabled) {
            // A negative feedLines is treated as zero. The feeds come before the cut, so the paper
            // is advanced first.
            repeat(feedLines.coerceAtLeast(0)) { out.add(0x0A) }
        }
        if (cutEnabled) {
            val cutCommand = listOf(0x1D, 0x56, 0x42, 0x00)
            out.addAll(cutCommand.map { it.toByte() })
        }
        return out.toByteArray()
    }

    private fun sanitizeForEscPos(value: String): String {
        val replaced = value
            .replace("\t", " ")
            .replace('\u00A0', ' ')
            .replace('\u202F', ' ')
        // NFD splits accented letters into a base letter plus a combining mark before the pattern
        // replacement is applied.
        return Normalizer.normalize(replaced, Normalizer.Form.NFD)
            .replace(Regex(""), "")
    }

    /**
     * These are the normal-font column counts. They set the ReceiptBuilder width and, through
     * highlightedHeaderWidth, the header width.
     */
    private fun charsPerLine(paperSize: PrinterPaperSize): Int = when (paperSize) {
        PrinterPaperSize.MM_58 -> 32
        PrinterPaperSize.MM_80 -> 48
    }

    private fun unwrap(payload: JsonObject): JsonObject {
        // Only the first wrapper key found is removed. Deeper nesting is handled only where a
        // caller unwraps again, as buildCashierTableSummary does.
        return getObject(payload, "payload")
            ?: getObject(payload, "order")
            ?: getObject(payload, "data")
            ?: payload
    }

    private fun hasTable(obj: JsonObject?): Boolean {
        if (obj == null) return false
        return isPresent(obj["tableNumber"]) || isPresent(obj["table"])
            || isPresent(obj["tableId"]) || isPresent(obj["tableSessionId"])
    }

    /**
     * A missing key, JSON null, blank text or the literal text "null" counts as absent. Any object
     * or array counts as present, even when it is empty.
     */
    private fun isPresent(el: JsonElement?): Boolean {
        if (el == null) return false
        if (el is JsonPrimitive) {
            val content = el.contentOrNull ?: return false
            return content.isNotBlank() && !content.equals("null", ignoreCase = true)
        }
        return true
    }

    /**
     * The top-level address fields are checked first. If none is filled, the same set of names is
     * checked inside a deliveryAddress object. It returns false when there is no such object.
     */
    private fun hasAddress(order: JsonObject): Boolean {
        val fields = listOf(
            getString(order, "addressStreet"),
            getString(order, "street"),
            getString(order, "addressLine1"),
            getString(order, "address"),
            getString(order, "addressNumber"),
            getString(order, "number"),
            getString(order, "addressDistrict"),
            getString(order, "district"),
            getString(order, "addressNeighborhood"),
            getString(order, "neighborhood"),
            getString(order, "addressCity"),
            getString(order, "city"),
            getString(order, "addressState"),
            getString(order, "state")
        )
        if (fields.any { !it.isNullOrBlank() }) return true
        val address = getObject(order, "deliveryAddress") ?: return false
        val nested = listOf(
            getString(address, "street"),
            getString(address, "addressStreet"),
            getString(address, "addressLine1"),
            getString(address, "address"),
            getString(address, "number"),
            getString(address, "addressNumber"),
            getString(address, "district"),
            getString(address, "addressDistrict"),
            getString(address, "neighborhood"),
            getString(address, "addressNeighborhood"),
            getString(address, "city"),
            getString(address, "addressCity"),
            getString(address, "state"),
            getString(address, "addressState")
        )
        return nested.any { !it.isNullOrBlank() }
    }

    /**
     * Only object entries are kept. Strings or numbers in the items array are dropped silently.
     */
    private fun enumerateItems(order: JsonObject): List<JsonObject> {
        val items = getArray(order, "items") ?: getArray(order, "orderItems") ?: return emptyList()
        return items.mapNotNull { it as? JsonObject }
    }

    /**
     * Options from every listed key are concatenated, with no removal of duplicates. The method
     * also recurses into item.details and item.product.details, and blank entries are filtered out
     * at the end.
     */
    private fun enumerateOptions(item: JsonObject): List<String> {
        val keys = listOf("options", "selectedOptions", "extras", "complements", "additions", "addons", "extrasGroups", "optionGroups")
        val out = mutableListOf<String>()
        for (key in keys) {
            val value = item[key] ?: continue
            out += enumerateOptionsFromUnknown(value)
        }
        val details = getObject(item, "details")
        if (details != null) {
            out += enumerateOptions(details)
        }
        val product = getObject(item, "product")
        if (product != null) {
            val prodDetails = getObject(product, "details")
            if (prodDetails != null) {
                out += enumerateOptions(prodDetails)
            }
        }
        return out.filter { it.isNotBlank() }
    }

    /**
     * An object with a group or item name is treated as a single option. Otherwise the first array
     * under the listed keys is used. If there is none, every array-valued field is used. Text,
     * numbers and null give no options.
     */
    private fun enumerateOptionsFromUnknown(value: JsonElement): List<String> {
        return when (value) {
            is JsonArray -> enumerateOptionsFromArray(value)
            is JsonObject -> {
                val groupName = getString(value, "groupName") ?: getString(value, "group")
                val itemName = getString(value, "itemName") ?: getString(value, "name") ?: getString(value, "label")
                if (!groupName.isNullOrBlank() || !itemName.isNullOrBlank()) {
                    return enumerateOptionsFromArray(JsonArray(listOf(value)))
                }
                val arrayKeys = listOf("items", "values", "list", "options", "selectedOptions", "extras", "complements", "additions", "addons")
                for (key in arrayKeys) {
                    val arr = getArray(value, key)
                    if (arr != null) return enumerateOptionsFromArray(arr)
                }
                val out = mutableListOf<String>()
                for (entry in value.values) {
                    if (entry is JsonArray) out += enumerateOptionsFromArray(entry)
                }
                out
            }
            else -> emptyList()
        }
    }

    /**
     * Text entries are kept as they are. Objects become "group: item" or "item", followed by "
     * (+amount)" when a positive price delta exists. Objects without any name key, and nested
     * arrays, are printed as their raw JSON text.
     */
    private fun enumerateOptionsFromArray(arr: JsonArray): List<String> {
        val out = mutableListOf<String>()
        for (element in arr) {
            when (element) {
                is JsonPrimitive -> {
                    val text = element.contentOrNull ?: ""
                    if (text.isNotBlank()) out.add(text)
                }
                is JsonObject -> {
                    val itemName = getString(element, "itemName")
                        ?: getString(element, "name")
                        ?: getString(element, "label")
                        ?: getString(element, "optionName")
                        ?: getString(element, "title")
                    val groupName = getString(element, "groupName")
                        ?: getString(element, "group")
                        ?: getString(element, "category")
                        ?: getString(element, "section")
                    val priceCents = getLong(element, "priceDeltaCents")
                        ?: getLong(element, "deltaPriceCents")
                        ?: getLong(element, "priceCents")
                        ?: getLong(element, "extraPriceCents")
                    // The first price key that parses wins. A zero or negative delta adds no price
                    // suffix.
                    val pricePart = if (priceCents != null && priceCents > 0) " (+${money(priceCents)})" else ""
                    if (!itemName.isNullOrBlank() && !groupName.isNullOrBlank()) {
                        out.add("$groupName: $itemName$pricePart")
                    } else if (!itemName.isNullOrBlank()) {
                        out.add("$itemName$pricePart")
                    } else {
                        val raw = element.toString()
                        if (raw.isNotBlank()) out.add(raw)
                    }
                }
                else -> {
                    val raw = element.toString()
                    if (raw.isNotBlank()) out.add(raw)
                }
            }
        }
        return out
    }

    /**
     * Recomputes the subtotal when the order has none. An item's totalCents wins, and otherwise
     * quantity times unit price is used, with a missing price counting as zero. For example,
     * quantity 3 at 1250 adds 3750.
     */
    private fun sumItemsSubtotal(order: JsonObject): Long {
        var subtotal = 0L
        for (item in enumerateItems(order)) {
            val qty = getInt(item, "quantity") ?: 1
            val unit = getLong(item, "unitPriceCents") ?: getLong(item, "unitPrice") ?: 0L
            val total = getLong(item, "totalCents") ?: (qty * unit)
            subtotal += total
        }
        return subtotal
    }

    private fun getObject(obj: JsonObject?, key: String): JsonObject? {
        return obj?.get(key) as? JsonObject
    }

    private fun getArray(obj: JsonObject?, key: String): JsonArray? {
        return obj?.get(key) as? JsonArray
    }

    /**
     * Numbers and booleans also come back as their text. Objects, arrays, JSON null, blank text
     * and the literal "null" all give null, which lets the callers' ?: chains move on to the next
     * key.
     */
    private fun getString(obj: JsonObject?, key: String): String? {
        val primitive = obj?.get(key) as? JsonPrimitive ?: return null
        val content = primitive.contentOrNull ?: return null
        return if (content.isBlank() || content.equals("null", ignoreCase = true)) null else content
    }

    /**
     * A JSON number or numeric text such as "3" both parse. Decimal text or values out of Int
     * range give null.
     */
    private fun getInt(obj: JsonObject?, key: String): Int? {
        val primitive = obj?.get(key) as? JsonPrimitive ?: return null
        return primitive.intOrNull() ?: primitive.contentOrNull?.toIntOrNull()
    }

    /**
     * This is the same parsing as getInt but with Long range. All money fields go through it, so
     * amounts with a decimal point are treated as missing.
     */
    private fun getLong(obj: JsonObject?, key: String): Long? {
        val primitive = obj?.get(key) as? JsonPrimitive ?: return null
        return primitive.longOrNull() ?: primitive.contentOrNull?.toLongOrNull()
    }

    /**
     * Accepts only ISO-8601 timestamps that include an offset. Anything else, including a local
     * time without an offset, returns null, and callers then fall back to the current time.
     */
    private fun parseDate(raw: String?): Date? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val instant = OffsetDateTime.parse(raw).toInstant()
            Date.from(instant)
        }.getOrNull()
    }

    private fun formatDate(date: Date): String {
        val formatter = SimpleDateFormat("", Locale.getDefault())
        formatter.timeZone = TimeZone.getDefault()
        return formatter.format(date)
    }

    /**
     * Amounts are stored as cents and divided by 100 before currency formatting, so 1550 is
     * formatted as 15.5.
     */
    private fun money(cents: Long): String {
        val nf = NumberFormat.getCurrencyInstance(ptBr)
        return nf.format(cents / 100.0)
    }

    private fun stripOptionPrice(value: String): String {
        val idx = value.indexOf("(+")
        // Everything from the first "(+" onward is cut off, so "Extra queijo (+...)" becomes
        // "Extra queijo". Strings without that marker go through the pattern replacement instead.
        return if (idx >= 0) value.substring(0, idx).trimEnd() else value.replace(Regex(""), "").trimEnd()
    }

    private fun formatPhone(raw: String): String {
        // Only the digits count toward the length. For example, 11 digits "12345678901" becomes
        // "(12) 34567-8901" and 10 digits "1234567890" becomes "(12) 3456-7890". Any other length
        // returns the raw input unchanged.
        val digits = raw.filter { it.isDigit() }
        return when (digits.length) {
            11 -> "(${digits.substring(0, 2)}) ${digits.substring(2, 7)}-${digits.substring(7, 11)}"
            10 -> "(${digits.substring(0, 2)}) ${digits.substring(2, 6)}-${digits.substring(6, 10)}"
            else -> raw
        }
    }
}

/**
 * getInt and getLong call these helpers. They parse the primitive's text content and return null
 * for JSON null or text that is not a whole number.
 */
internal fun JsonPrimitive.intOrNull(): Int? = contentOrNull?.toIntOrNull()

internal fun JsonPrimitive.longOrNull(): Long? = contentOrNull?.toLongOrNull()
