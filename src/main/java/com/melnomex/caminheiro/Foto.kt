/*
 * Immutable record of an image URL with nullable attribution fields; legenda defaults to null.
 */
package com.melnomex.caminheiro

data class Foto(
    val url: String,
    val autor: String?,
    val licenca: String?,
    val pagina: String?,
    val legenda: String? = null
)
