/*
 * A province's risk rating, with its source name, link and dates.
 */
package com.melnomex.caminheiro

data class Risco(
    val nivel: String,
    val texto: String?,
    val geral: String,
    val fonteNome: String,
    val fonteUrl: String,
    val atualizado: String,
    val consultado: String,
)
