package com.melnomex.caminheiro

/** Contagens de uma sincronização com o servidor e o erro, se houve. */
data class ResultadoSync(
    val enviados: Int,
    val aceitos: Int,
    val jaNoServidor: Int,
    val totalServidor: Int,
    val erro: String? = null,
)
