package com.melnomex.caminheiro

/** Uma paragem lida do catálogo. Imutável para a UI. */
data class Parada(
    val slug: String,
    val nome: String,
    val provincia: String,
    val km: Int?,
    val lat: Double,
    val lng: Double,
    val ramalDe: String?,
)
