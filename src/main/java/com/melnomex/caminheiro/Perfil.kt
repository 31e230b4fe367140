package com.melnomex.caminheiro

/** O perfil do jogador. [token] é o token de acesso, opcional. */
data class Perfil(
    val id: String,
    val numero: Int,
    val nome: String,
    val email: String,
    val token: String? = null,
)
