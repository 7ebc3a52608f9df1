package com.rentatec.loja.data.model

/**
 * Modelo para resposta da API ViaCEP
 */
data class ViaCepResponse(
    val cep: String? = null,
    val logradouro: String? = null,
    val bairro: String? = null,
    val localidade: String? = null, // Cidade
    val uf: String? = null, // Estado
    val erro: Boolean? = null
)
