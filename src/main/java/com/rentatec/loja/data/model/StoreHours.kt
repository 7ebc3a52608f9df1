package com.rentatec.loja.data.model

/**
 * Horários de funcionamento
 */
data class StoreHours(
    val isOpenNow: Boolean? = null,
    val isTemporarilyClosedToday: Boolean? = null,
    val temporaryClosedOnDate: String? = null,
    val isOpenNowOverride: String? = null,
    val timezone: String? = null,

    // Segunda-feira
    val monOpen: String? = null,
    val monClose: String? = null,
    val monBreakStart: String? = null,
    val monBreakEnd: String? = null,
    val monEnabled: Boolean = false,

    // Terça-feira
    val tueOpen: String? = null,
    val tueClose: String? = null,
    val tueBreakStart: String? = null,
    val tueBreakEnd: String? = null,
    val tueEnabled: Boolean = false,

    // Quarta-feira
    val wedOpen: String? = null,
    val wedClose: String? = null,
    val wedBreakStart: String? = null,
    val wedBreakEnd: String? = null,
    val wedEnabled: Boolean = false,

    // Quinta-feira
    val thuOpen: String? = null,
    val thuClose: String? = null,
    val thuBreakStart: String? = null,
    val thuBreakEnd: String? = null,
    val thuEnabled: Boolean = false,

    // Sexta-feira
    val friOpen: String? = null,
    val friClose: String? = null,
    val friBreakStart: String? = null,
    val friBreakEnd: String? = null,
    val friEnabled: Boolean = false,

    // Sábado
    val satOpen: String? = null,
    val satClose: String? = null,
    val satBreakStart: String? = null,
    val satBreakEnd: String? = null,
    val satEnabled: Boolean = false,

    // Domingo
    val sunOpen: String? = null,
    val sunClose: String? = null,
    val sunBreakStart: String? = null,
    val sunBreakEnd: String? = null,
    val sunEnabled: Boolean = false,

    // Mensagem exibida quando fechado
    val closedMessage: String? = null
)
