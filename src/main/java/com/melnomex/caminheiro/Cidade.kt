package com.melnomex.caminheiro

// Uma cidade com a sua posição, raio e lugares.
data class Cidade(
    val id: String,
    val nome: String,
    val lat: Double,
    val lng: Double,
    val raioKm: Int,
    val provincia: String?,
    val resumo: String?,
    val foto: Foto?,
    val lugares: List<Lugar>,
)
