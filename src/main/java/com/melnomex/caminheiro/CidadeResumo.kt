package com.melnomex.caminheiro

// Resumo de uma cidade: total de lugares, quantos têm wifi e contagem por chave.
data class CidadeResumo(
    val id: String,
    val nome: String,
    val provincia: String?,
    val foto: String?,
    val total: Int,
    val wifi: Int,
    val contagem: Map<String, Int>,
)
