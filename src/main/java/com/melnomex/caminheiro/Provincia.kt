package com.melnomex.caminheiro

// === Províncias ===
//   Limites (contorno) + ficha descritiva (criação, área, capital, resumo).

data class Provincia(
    val id: String, val nome: String,
    val capital: String?, val capitalPos: Pair<Double, Double>?,
    val areaKm2: Int?,            // área em km²
    val criadaEm: String?,        // criação da província
    val resumo: String?,
    val resumoUrl: String?,       // link do resumo
    val resumoAntigo: Boolean,
    val foto: Foto?,
    val risco: Risco, val rotulo: Pair<Double, Double>,
    val contorno: List<List<List<DoubleArray>>>,   // [polígono][anel][x,y]
    val limiteFonte: String, val limiteUrl: String // procedência dos limites
)
