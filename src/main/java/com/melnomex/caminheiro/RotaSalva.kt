package com.melnomex.caminheiro

// ========================= Rotas salvas =========================
data class RotaSalva(
    val caminho: String,
    val origem: String,
    val criadoEm: String,
    val sincronizado: Boolean
)
