package com.melnomex.caminheiro

// === Pontos turísticos / paragens da linha ===

data class PontoTuristico(
    val id: String,
    val nome: String,
    val parada: String,
    val paradaNome: String,
    val tipo: String,
    val lat: Double, val lng: Double,
    val fonte: String, val url: String, val descricao: String,
    val kmLinha: Int?
)
